package me.obnonia.rk.util;

import android.os.SystemClock;

public class ClickUtils {
    private static final long MIN_DELAY = 1000;
    private static long lastClickTime = -MIN_DELAY;

    /**
     * True when this click comes less than a second after the last accepted one.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_DELAY) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
