// Stand-in for the GDT ad SDK full-screen interstitial: loads after a main-thread post, shows an "AD" placeholder over the activity that closes on tap or after 5 s.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

/**
 * The position id is ignored and a load fails only when GDTAdSdk's fail switch is set; a tap on
 * the placeholder closes it, so onADClicked, onADLeftApplication and onRenderFail never fire,
 * unlike the GDT SDK.
 */
public class UnifiedInterstitialAD {
    private static final long SHOW_MS = 5000;
    private final Activity activity;
    private final UnifiedInterstitialADListener listener;
    private boolean loaded, destroyed;
    private View view;
    private final Runnable close = this::close;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadFullScreenAD() {
        GDTAdSdk.MAIN.post(() -> {
            if (destroyed) return;
            if (GDTAdSdk.takeFail()) {
                listener.onNoAD(new AdError(5004, "no ad"));
                return;
            }
            loaded = true;
            listener.onADReceive();
            listener.onVideoCached();
            listener.onRenderSuccess();
        });
    }

    public void showFullScreenAD(Activity host) {
        if (!loaded || destroyed || view != null) return;
        Activity a = host != null ? host : activity;
        view = GDTAdSdk.placeholder(a, v -> close());
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onADOpened();
        listener.onADExposure();
        GDTAdSdk.MAIN.postDelayed(close, SHOW_MS);
    }

    private void close() {
        if (view == null || destroyed) return;
        remove();
        listener.onADClosed();
    }

    private void remove() {
        GDTAdSdk.MAIN.removeCallbacks(close);
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view = null;
    }

    public void destroy() {
        remove();
        destroyed = true;
    }
}
