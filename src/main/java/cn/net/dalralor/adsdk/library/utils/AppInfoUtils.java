/*
 * Tells whether the calling thread is the main thread by comparing its looper with the main
 * looper; a thread without a looper gets false.
 */
package cn.net.dalralor.adsdk.library.utils;

import android.os.Looper;

public class AppInfoUtils {
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
