/*
 * Plain banner data with getters only.
 */
package me.obnonia.rk.bean.oldbeans;

import com.google.gson.annotations.SerializedName;

/**
 * 普通横幅（考试结果页、练习页）
 */
public class BannerNormalBean {
    /**
     * Gson reads showStatus from either the showStatus or the isShowStatus key, and writes it as
     * showStatus.
     */
    @SerializedName(value = "showStatus", alternate = {"isShowStatus"})
    private boolean showStatus;
    private String picUrl;
    private String linkUrl;
    private String title;

    public boolean isShowStatus() {
        return showStatus;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getTitle() {
        return title;
    }
}
