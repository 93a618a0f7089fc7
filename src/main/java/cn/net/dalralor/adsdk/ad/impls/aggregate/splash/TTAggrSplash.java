/*
 * Wraps the splash ad of the imported open ad SDK. The constructor creates a TTAdNative, load()
 * requests a splash through an AdSlot and keeps the TTSplashAd it returns, and show() places that
 * ad's view in the container and routes its interaction events to splashListener. show() needs a
 * successful load first; otherwise it reports ERROR_NOAD.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.library.utils.LogUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;

public class TTAggrSplash extends BaseAggrSplash {

    //region 变量定义
    public TTSplashAd ttSplashAd;
    public TTAdNative ttAdNative;

    public TTAggrSplash(Activity activity, ViewGroup adContainer, String placeId, IAggrLoadListener adListener, IAggrSplashListener splashListener, int timeout, View skipView) {
        super(activity, adContainer, placeId, adListener, splashListener, timeout, skipView);
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }
    //endregion

    //region 实现BaseAggrSplash
    @Override
    public void load() {
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            adListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }
        // A container that hasn't been laid out yet reports size 0, so each dimension falls back
        // on its own. Example: width 0 and height 1600 gives 1080 by 1600.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(adContainer.getWidth() == 0 ? 1080 : adContainer.getWidth(), adContainer.getHeight() == 0 ? 1920 : adContainer.getHeight())
                .build();
        // Exactly one of the three callbacks settles the load; only onSplashAdLoad keeps an ad for
        // show().
        ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String msg) {
                LogUtils.e("NxAdSDK", "tt splash load error " + code + " " + msg);
                adListener._onAdNotLoaded(AdError.ERROR_LOAD_ERR);
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                TTAggrSplash.this.ttSplashAd = ttSplashAd;
                adListener._onAdLoaded();
            }

            @Override
            public void onTimeout() {
                adListener._onAdNotLoaded(AdError.ERROR_TIMEOUT);
            }
        }, timeout);
    }

    @Override
    public void show() {
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            splashListener.onError(AdError.ERROR_NOACTIVITY);
            return;
        }
        if (ttSplashAd == null) {
            splashListener.onError(AdError.ERROR_NOAD);
            return;
        }
        View view = ttSplashAd.getSplashView();
        if (adContainer != null) {
            // Removing existing children first leaves the ad view as the container's only content.
            // With a null container nothing is attached, but the listener below is still set.
            adContainer.removeAllViews();
            adContainer.addView(view);
            if (skipView != null) {
                // With a skip view, AggrSplash runs a SplashCountDownTimer for this non-GDT
                // source, so the SDK's own countdown is turned off.
                ttSplashAd.setNotAllowSdkCountdown();
            }
        }
        // Skip and time-over both map to onAdClosed, the same as in the other adapters.
        ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                splashListener.onAdClicked();
            }

            @Override
            public void onAdShow(View view, int type) {
                splashListener.onAdShow();
            }

            @Override
            public void onAdSkip() {
                splashListener.onAdClosed();
            }

            @Override
            public void onAdTimeOver() {
                splashListener.onAdClosed();
            }
        });
    }
    //endregion
}
