/*
 * Entry point of the SDK: init sets the log switch and starts the placement-config fetch.
 */
package cn.net.dalralor.adsdk.ad;

import android.content.Context;

import cn.net.dalralor.adsdk.AdSdkState;
import cn.net.dalralor.adsdk.library.utils.LogUtils;

/**
 * 聚合广告SDK入口
 */
public class NxAdSDK {

    /**
     * 在Application创建时调用：记录调试开关并拉取广告位配置，配置就绪前开屏广告会等待
     */
    public static void init(Context context, String appId, boolean debug) {
        // Set before the first log line, so the init message itself follows the debug flag passed
        // here.
        LogUtils.debug = debug;
        LogUtils.i("NxAdSDK", "init " + appId);
        AdSdkState.getInstance().load(appId);
    }
}
