/*
 * Logging over android.util.Log: info lines depend on the static debug switch, and error lines are
 * always written.
 */
package cn.net.dalralor.adsdk.library.utils;

import android.util.Log;

public class LogUtils {
    /**
     * NxAdSDK.init 的 debug 参数，关闭时不输出 info 日志
     */
    public static boolean debug;

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    /**
     * Not gated by debug, so failures are logged even with debug off.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
