/*
 * Data for the home pop-up screen and the floating icon, with getters only. Both show flags read
 * false and the URLs and title read null unless the fields are filled.
 */
package me.obnonia.rk.bean.oldbeans;

/**
 * 首页弹窗(screen)与悬浮图标(icon)
 */
public class BannerHomeBean {
    private boolean screenShowStatus;
    private boolean iconShowStatus;
    private String iconPicUrl;
    private String screenTitle;
    private String screenLinkUrl;
    private String screenPicUrl;

    public boolean isScreenShowStatus() {
        return screenShowStatus;
    }

    public boolean isIconShowStatus() {
        return iconShowStatus;
    }

    public String getIconPicUrl() {
        return iconPicUrl;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public String getScreenLinkUrl() {
        return screenLinkUrl;
    }

    public String getScreenPicUrl() {
        return screenPicUrl;
    }
}
