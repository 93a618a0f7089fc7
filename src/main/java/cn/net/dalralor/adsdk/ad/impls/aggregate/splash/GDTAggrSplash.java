/*
 * Adapts the com.qq.e SplashAD to the aggregated splash. load fetches an ad without showing it and
 * reports to adListener, which drives the source sequence; show and everything after it report to
 * splashListener. The loaded flag separates these two phases, so a no-ad callback counts as a load
 * failure before loading and as a render failure after. The closed flag lets close report
 * onAdClosed once, whether the skip view or the SDK's dismiss comes first, and it stops ticks
 * after that. activityRef, placeId, timeout, adContainer and skipView come from BaseAggrSplash.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.library.utils.LogUtils;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

public class GDTAggrSplash extends BaseAggrSplash implements SplashADListener {

    //region 变量定义
    public SplashAD splashAD;
    /**
     * Set by onADLoaded. show refuses with ERROR_NOAD while it is false.
     */
    public boolean loaded = false;
    /**
     * 跳过或倒计时结束后为true，之后SDK的倒计时和关闭回调不再转发
     */
    public boolean closed = false;

    public GDTAggrSplash(Activity activity, ViewGroup adContainer, String placeId, IAggrLoadListener adListener, IAggrSplashListener splashListener, int timeout, View skipView) {
        super(activity, adContainer, placeId, adListener, splashListener, timeout, skipView);
    }
    //endregion

    //region 实现BaseAggrSplash
    @Override
    public void load() {
        // A gone or finishing activity counts as a load failure, so a SequenceRequest moves on to
        // its next source.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            adListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }
        // 只拉取，加载成功后由show()展示到adContainer
        splashAD = new SplashAD(activityRef.get(), placeId, this, timeout);
        splashAD.fetchAdOnly();
    }

    @Override
    public void show() {
        // Same activity check as in load, but reported as a show error because loading is already
        // done.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            splashListener.onError(AdError.ERROR_NOACTIVITY);
            return;
        }
        if (!loaded) {
            splashListener.onError(AdError.ERROR_NOAD);
            return;
        }
        // 广点通使用内置的倒计时，自定义跳过按钮直接关闭
        if (skipView != null) {
            // A click ends the ad at once through close; the countdown on screen stays the SDK's
            // own.
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });
        }
        splashAD.showAd(adContainer);
    }
    //endregion

    private void close() {
        // The first of a skip click or onADDismissed closes the ad; the second finds closed true
        // and does nothing.
        if (!closed) {
            closed = true;
            splashListener.onAdClosed();
        }
    }

    //region 实现SplashADListener
    @Override
    public void onADLoaded(long expireTimestamp) {
        loaded = true;
        adListener._onAdLoaded();
    }

    @Override
    public void onNoAD(com.qq.e.comm.util.AdError adError) {
        LogUtils.e("NxAdSDK", "gdt splash load error " + adError.getErrorCode() + " " + adError.getErrorMsg());
        // Before loading, this fails the source; after it, the ad loaded but could not be shown.
        if (loaded) {
            splashListener.onError(AdError.ERROR_RENDER_ERR);
        } else {
            adListener._onAdNotLoaded(AdError.ERROR_LOAD_ERR);
        }
    }

    @Override
    public void onADPresent() {

    }

    @Override
    public void onADExposure() {
        splashListener.onAdShow();
    }

    @Override
    public void onADClicked() {
        splashListener.onAdClicked();
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        if (!closed) {
            // Rounds to whole seconds: 4400 ms gives 4, 4600 ms gives 5 and 2500 ms gives 3.
            splashListener.onAdTick(Math.round(millisUntilFinished / 1000f));
        }
    }

    @Override
    public void onADDismissed() {
        // Routed through close, so an ad already closed by the skip view is not reported twice.
        close();
    }
    //endregion
}
