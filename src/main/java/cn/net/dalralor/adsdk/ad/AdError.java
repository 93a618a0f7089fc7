/*
 * Error value of the aggregated ads: an int code with a message, plus shared constants 1001 to
 * 1007 for the failures the SDK reports itself. equals is not overridden, so two AdError objects
 * with the same code are not equal; compare getCode or the constant itself.
 */
package cn.net.dalralor.adsdk.ad;

/**
 * 聚合广告的错误
 */
public class AdError {
    public static final AdError ERROR_MAIN_THREAD_ERR = new AdError(1001, "请在主线程调用");
    public static final AdError ERROR_NOACTIVITY = new AdError(1002, "Activity不存在或正在关闭");
    public static final AdError ERROR_SOURCE_UNSUPPORT = new AdError(1003, "不支持的广告源");
    public static final AdError ERROR_NOAD = new AdError(1004, "没有广告");
    public static final AdError ERROR_LOAD_ERR = new AdError(1005, "广告加载失败");
    public static final AdError ERROR_TIMEOUT = new AdError(1006, "广告加载超时");
    public static final AdError ERROR_RENDER_ERR = new AdError(1007, "广告渲染失败");

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Prints for example "1006 广告加载超时".
        return code + " " + message;
    }
}
