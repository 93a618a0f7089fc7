// Stand-in for the GDT ad SDK splash ad: loads after a main-thread post, shows an "AD" placeholder that ticks for 5 s and then dismisses.
package com.qq.e.ads.splash;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

/**
 * Fetches nothing: the position id and fetch timeout are ignored, the reported expiry is always 30
 * minutes after load, and with no skip button onADDismissed comes only when the 5 s countdown
 * ends.
 */
public class SplashAD {
    private static final long SHOW_MS = 5000, TICK_MS = 1000;
    private final Context context;
    private final SplashADListener listener;
    private boolean loaded, finished;
    private View view;

    public SplashAD(Context context, String posId, SplashADListener listener, int fetchTimeout) {
        this.context = context;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        GDTAdSdk.MAIN.post(() -> {
            if (GDTAdSdk.takeFail()) {
                listener.onNoAD(new AdError(5004, "no ad"));
                return;
            }
            loaded = true;
            listener.onADLoaded(System.currentTimeMillis() + 30 * 60 * 1000L);
        });
    }

    public void showAd(ViewGroup container) {
        if (!loaded || view != null) return;
        view = GDTAdSdk.placeholder(context, v -> listener.onADClicked());
        if (container != null) container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onADPresent();
        listener.onADExposure();
        tick(SHOW_MS);
    }

    private void tick(long left) {
        if (finished) return;
        if (left <= 0) {
            finished = true;
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            listener.onADDismissed();
            return;
        }
        listener.onADTick(left);
        GDTAdSdk.MAIN.postDelayed(() -> tick(left - TICK_MS), TICK_MS);
    }
}
