/*
 * One entry of a placement's ordered source list: the source name, that source's own placement id
 * and a load timeout in milliseconds.
 */
package cn.net.dalralor.adsdk.models;

/**
 * 广告位配置中的一个广告源
 */
public class AdRequestConfigVO {
    /**
     * 广告源，如 csj、gdt、mobius，见 {@link AdSourceType}
     */
    private final String source;
    /**
     * 该广告源自己的广告位id
     */
    private final String placeId;
    /**
     * 加载超时，毫秒
     */
    private final int timeout;

    /**
     * Values are stored unchecked. A timeout of 0 or less makes SequenceRequest set no timer.
     */
    public AdRequestConfigVO(String source, String placeId, int timeout) {
        this.source = source;
        this.placeId = placeId;
        this.timeout = timeout;
    }

    public String getSource() {
        return source;
    }

    public String getPlaceId() {
        return placeId;
    }

    public int getTimeout() {
        return timeout;
    }
}
