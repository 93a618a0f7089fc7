/*
 * Runs work on the main thread. postDelayed queues the runnable on the main looper, so even a
 * delay of 0 runs it later rather than inside the call. Each call makes a new Handler on that
 * looper.
 */
package cn.net.dalralor.adsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程调度
 */
public class MainThreadScheduler {
    private static final MainThreadScheduler INSTANCE = new MainThreadScheduler();

    public static MainThreadScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * 在主线程延时delayMs毫秒执行
     */
    public void postDelayed(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }
}
