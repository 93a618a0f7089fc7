/*
 * Holds the title of one ad returned by the ad service.
 */
package cn.net.dalralor.mobius.ad;

/**
 * 广告服务返回的一条广告
 */
public class NxAdResponse {
    private final String title;

    public NxAdResponse(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
