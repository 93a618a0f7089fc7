/*
 * Holds share settings: the target URL, title and body text, exposed through getters only.
 */
package me.obnonia.rk.bean.oldbeans;

/**
 * 分享配置
 */
public class ShareBean {
    private String url;
    private String title;
    private String content;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
