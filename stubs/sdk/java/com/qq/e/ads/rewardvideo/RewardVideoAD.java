// Stand-in for the GDT ad SDK reward video: loads after a main-thread post; the "AD" placeholder "plays" 5 s, then rewards and closes; a tap before that closes it unrewarded.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;

/**
 * Plays no video: context, position id and volume flag are ignored, a load fails only on
 * GDTAdSdk's fail switch, the reward map is empty, and a tap closes the placeholder with no
 * onADClick and no reward.
 */
public class RewardVideoAD {
    private static final long PLAY_MS = 5000, VALID_MS = 30 * 60 * 1000L;
    private final RewardVideoADListener listener;
    private long loadedAt = -1;
    private boolean shown;
    private View view;
    private final Runnable complete = this::complete;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.listener = listener;
    }

    public void loadAD() {
        GDTAdSdk.MAIN.post(() -> {
            if (GDTAdSdk.takeFail()) {
                listener.onError(new AdError(5004, "no ad"));
                return;
            }
            loadedAt = SystemClock.elapsedRealtime();
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public boolean isValid() {
        return loadedAt >= 0 && !shown && SystemClock.elapsedRealtime() - loadedAt < VALID_MS;
    }

    public void showAD(Activity activity) {
        if (!isValid()) return;
        shown = true;
        view = GDTAdSdk.placeholder(activity, v -> close());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onADShow();
        listener.onADExpose();
        GDTAdSdk.MAIN.postDelayed(complete, PLAY_MS);
    }

    private void complete() {
        listener.onVideoComplete();
        listener.onReward(new HashMap<>());
        close();
    }

    private void close() {
        if (view == null) return;
        GDTAdSdk.MAIN.removeCallbacks(complete);
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view = null;
        listener.onADClose();
    }
}
