/*
 * Wraps the NxAdSplash ad for the aggregate splash flow. The constructor builds it at full screen
 * size with this class as its listener. load() and show() check the activity and then delegate,
 * and the SDK callbacks are translated: load results go to adListener, display events to
 * splashListener.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.splash;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.library.utils.LogUtils;
import cn.net.dalralor.mobius.ad.NxAdSplash;
import cn.net.dalralor.mobius.ad.NxAdSplashListener;

public class MobiusAggrSplash extends BaseAggrSplash implements NxAdSplashListener {

    // region 变量定义
    public NxAdSplash nxAdSplash;

    public MobiusAggrSplash(Activity activity, ViewGroup adContainer, String placeId, IAggrLoadListener adListener, IAggrSplashListener splashListener, int timeout, View skipView) {
        super(activity, adContainer, placeId, adListener, splashListener, timeout, skipView);
        // The size comes from the whole display, not the container, so the ad is requested at full
        // screen dimensions.
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;
        // The skip view is handed to the SDK as well; AggrSplash still runs its own countdown for
        // this source when a skip view is set.
        nxAdSplash = new NxAdSplash.Builder()
                .context(activity)
                .width(screenWidth)
                .height(screenHeight)
                .adContainer(adContainer)
                .slotId(placeId)
                .timeout(timeout)
                .listener(this)
                .skipView(skipView)
                .build();
    }
    //endregion

    //region 实现BaseAggrSplash
    @Override
    public void load() {
        // A gone or finishing activity fails the load through adListener, so the request sequence
        // gets an outcome instead of waiting.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            adListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }
        nxAdSplash.loadAd(activityRef.get());
    }

    @Override
    public void show() {
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            splashListener.onError(AdError.ERROR_NOACTIVITY);
            return;
        }
        nxAdSplash.showAd();
    }
    //endregion

    //region 实现NxAdSplashListener
    @Override
    public void onAdClicked() {
        splashListener.onAdClicked();
    }

    @Override
    public void onAdError(int code, String msg) {
        // Every render error code collapses to ERROR_RENDER_ERR; code and msg are dropped.
        splashListener.onError(AdError.ERROR_RENDER_ERR);
    }

    @Override
    public void onAdExposure() {
        splashListener.onAdShow();
    }

    @Override
    public void onAdLoaded() {
        adListener._onAdLoaded();
    }

    @Override
    public void onAdSkip() {
        // A skip and the end of the display time (onTimeOver) both reach the caller as onAdClosed.
        splashListener.onAdClosed();
    }

    /**
     * Left empty: when a skip view is set, ticks come from AggrSplash's own countdown.
     */
    @Override
    public void onAdTick(long millisUntilFinished) {

    }

    @Override
    public void onNoAd(int code, String msg) {
        LogUtils.e("NxAdSDK", "mobius splash load error " + code + " " + msg);
        // No ad is a load failure, reported as ERROR_LOAD_ERR, with the SDK code kept only in the
        // log.
        adListener._onAdNotLoaded(AdError.ERROR_LOAD_ERR);
    }

    @Override
    public void onTimeOver() {
        splashListener.onAdClosed();
    }

    @Override
    public void onTimeout() {
        // A load timeout is reported as its own error, ERROR_TIMEOUT, unlike onNoAd.
        adListener._onAdNotLoaded(AdError.ERROR_TIMEOUT);
    }
    //endregion
}
