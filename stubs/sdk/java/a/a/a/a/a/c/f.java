// Stand-in for the mobius ad core (names as its callers use them): the splash renderer; shows the ad's title on a placeholder that ticks for 5 s, reports click, skip (through the skip view) and time-over.
package a.a.a.a.a.c;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.net.dalralor.mobius.ad.NxAdResponse;
import cn.net.dalralor.mobius.ad.NxAdSplashListener;

public class f {
    private static final long SHOW_MS = 5000, TICK_MS = 1000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ViewGroup container;
    private final NxAdSplashListener listener;
    private final View skipView;
    private boolean done;

    public f(Context context, ViewGroup container, NxAdSplashListener listener, View skipView) {
        this.context = context;
        this.container = container;
        this.listener = listener;
        this.skipView = skipView;
    }

    public void a(NxAdResponse ad) {
        TextView view = new TextView(context);
        view.setText(ad.getTitle());
        view.setTextSize(32);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(0x33, 0x99, 0x66));
        view.setOnClickListener(v -> listener.onAdClicked());
        if (container != null) container.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (skipView != null) skipView.setOnClickListener(v -> finish(true));
        listener.onAdExposure();
        tick(SHOW_MS);
    }

    private void tick(long left) {
        if (done) return;
        if (left <= 0) {
            finish(false);
            return;
        }
        listener.onAdTick(left);
        main.postDelayed(() -> tick(left - TICK_MS), TICK_MS);
    }

    private void finish(boolean skipped) {
        if (done) return;
        done = true;
        if (skipped) listener.onAdSkip();
        else listener.onTimeOver();
    }
}
