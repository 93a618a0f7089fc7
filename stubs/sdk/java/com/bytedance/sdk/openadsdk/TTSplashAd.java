// Stand-in for the Pangle (CSJ) splash ad: an "AD" placeholder view that reports show, click and a 5 s time-over unless the SDK countdown is turned off.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows only an "AD" text view with no skip button, so onAdSkip never fires, and onAdShow is
 * reported once a listener is set rather than when the view appears.
 */
public class TTSplashAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextView view;
    private boolean countdown = true;
    private AdInteractionListener listener;

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    TTSplashAd(Context context) {
        view = new TextView(context);
        view.setText("AD");
        view.setTextSize(32);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(0x99, 0x33, 0x33));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(v, 1);
        });
    }

    public View getSplashView() {
        return view;
    }

    public void setNotAllowSdkCountdown() {
        countdown = false;
    }

    public void setSplashInteractionListener(AdInteractionListener l) {
        listener = l;
        main.post(() -> {
            l.onAdShow(view, 1);
            if (countdown) main.postDelayed(() -> { if (listener == l) l.onAdTimeOver(); }, 5000);
        });
    }
}
