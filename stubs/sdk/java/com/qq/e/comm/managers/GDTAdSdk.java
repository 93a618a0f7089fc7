// Stand-in for the GDT ad SDK entry point: start answers on the main thread; also the stand-in's shared helpers (fail switch, placeholder "AD" view).
package com.qq.e.comm.managers;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class GDTAdSdk {
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Set to true to make the next start or ad load fail. */
    public static volatile boolean failNext;
    private static String appId;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(OnStartListener listener) {
        MAIN.post(() -> {
            if (appId == null || takeFail()) listener.onStartFailed(new IllegalStateException("GDT start failed"));
            else listener.onStartSuccess();
        });
    }

    public static boolean takeFail() {
        boolean f = failNext;
        failNext = false;
        return f;
    }

    public static TextView placeholder(Context context, View.OnClickListener onClick) {
        TextView v = new TextView(context);
        v.setText("AD");
        v.setTextSize(32);
        v.setTextColor(Color.WHITE);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
        v.setOnClickListener(onClick);
        return v;
    }
}
