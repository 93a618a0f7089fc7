// Stand-in for the Pangle (CSJ) ad SDK loader: a splash load answers after a main-thread post.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Makes no network request, unlike the Pangle SDK: the timeout is ignored, onTimeout never fires,
 * and a load fails only when TTAdSdk.failNext is set or the code id is null.
 */
public class TTAdNative {
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onSplashAdLoad(TTSplashAd ad);

        void onTimeout();
    }

    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeout) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TTAdSdk.failNext || slot.codeId == null) {
                TTAdSdk.failNext = false;
                listener.onError(20001, "no ad");
            } else {
                listener.onSplashAdLoad(new TTSplashAd(context));
            }
        });
    }
}
