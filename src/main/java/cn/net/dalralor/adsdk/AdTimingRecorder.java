/*
 * Measures the time from loading an ad to showing it and clicking it. onLoad keeps the placement
 * id and an elapsedRealtime stamp, and onShow and onClick log the milliseconds since that stamp.
 * elapsedRealtime is not moved by wall-clock changes. onLoad has to run first: before it the
 * placement is null and loadAt is 0, so the logged time equals the time since boot.
 */
package cn.net.dalralor.adsdk;

import android.app.Activity;
import android.os.SystemClock;

import cn.net.dalralor.adsdk.library.utils.LogUtils;

/**
 * 记录一次广告从加载到展示、点击的耗时
 */
public class AdTimingRecorder {
    private String placeId;
    private long loadAt;

    public void onLoad(Activity activity, String placeId) {
        this.placeId = placeId;
        this.loadAt = SystemClock.elapsedRealtime();
        LogUtils.i("NxAdSDK", "load " + placeId + " in " + name(activity));
    }

    public void onShow(Activity activity) {
        LogUtils.i("NxAdSDK", "show " + placeId + " after " + (SystemClock.elapsedRealtime() - loadAt) + "ms in " + name(activity));
    }

    public void onClick(Activity activity) {
        LogUtils.i("NxAdSDK", "click " + placeId + " after " + (SystemClock.elapsedRealtime() - loadAt) + "ms in " + name(activity));
    }

    private static String name(Activity activity) {
        // A null activity is logged as "null" rather than throwing.
        return activity == null ? "null" : activity.getClass().getSimpleName();
    }
}
