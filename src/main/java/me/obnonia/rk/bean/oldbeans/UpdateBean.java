/*
 * Update info with getters only. The boolean getters carry a doubled prefix, isIsAppCanUpdate and
 * isIsAppNeedUpdate. The stored fields, and so any JSON keys bound to them by field name, stay
 * isAppCanUpdate and isAppNeedUpdate.
 */
package me.obnonia.rk.bean.oldbeans;

/**
 * 版本更新信息
 */
public class UpdateBean {
    private boolean isAppCanUpdate;
    private boolean isAppNeedUpdate;
    private String appUpdateUrl;
    private String appCanUpdateVersion;
    private String appCanUpdateContent;

    public boolean isIsAppCanUpdate() {
        return isAppCanUpdate;
    }

    public boolean isIsAppNeedUpdate() {
        return isAppNeedUpdate;
    }

    public String getAppUpdateUrl() {
        return appUpdateUrl;
    }

    public String getAppCanUpdateVersion() {
        return appCanUpdateVersion;
    }

    public String getAppCanUpdateContent() {
        return appCanUpdateContent;
    }
}
