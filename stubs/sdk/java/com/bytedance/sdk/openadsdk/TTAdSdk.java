// Stand-in for the Pangle (CSJ) ad SDK entry point.
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
    /** Set to true to make the next ad load fail. */
    public static volatile boolean failNext;
    private static final TTAdManager MANAGER = new TTAdManager();

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
