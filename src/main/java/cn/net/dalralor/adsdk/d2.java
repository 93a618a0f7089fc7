package cn.net.dalralor.adsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程调度
 */
public class d2 {
    private static final d2 INSTANCE = new d2();

    public static d2 a() {
        return INSTANCE;
    }

    /**
     * 在主线程延时delayMs毫秒执行
     */
    public void a(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }
}
