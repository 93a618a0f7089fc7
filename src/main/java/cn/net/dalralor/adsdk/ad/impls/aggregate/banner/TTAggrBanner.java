/*
 * Requests a single express banner, keeps it after load, and renders it on show. load builds an
 * AdSlot from placeId and the size converted from px to dp, and its listener reports the outcome
 * to loadListener. show attaches this object as the interaction listener, adds a dislike callback,
 * then calls render. The view enters adContainer only when onRenderSuccess fires. Clicks, shows
 * and render errors are forwarded to bannerListener.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.library.utils.DeviceUtils;
import cn.net.dalralor.adsdk.library.utils.LogUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

public class TTAggrBanner extends BaseAggrBanner implements TTNativeExpressAd.ExpressAdInteractionListener {

    public TTNativeExpressAd expressAd;

    public TTAdNative ttAdNative;

    public TTAggrBanner(Activity activity, String placeId, ViewGroup adContainer, IAggrBannerListener bannerListener, IAggrLoadListener loadListener, int autoRefreshInterval, float width, float height) {
        super(activity, placeId, adContainer, bannerListener, loadListener, autoRefreshInterval, width, height);

        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    @Override
    public void load() {
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(DeviceUtils.px2dp(activityRef.get(), width), Math.abs(height) < 1e-5 ? 0 : DeviceUtils.px2dp(activityRef.get(), height))
                .build();
        ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.e("NxAdSDK", "tt banner load error " + code + " " + message);
                loadListener._onAdNotLoaded(AdError.ERROR_LOAD_ERR);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list counts as no fill (ERROR_NOAD), unlike onError, which
                // reports ERROR_LOAD_ERR.
                if (ads == null || ads.size() == 0) {
                    loadListener._onAdNotLoaded(AdError.ERROR_NOAD);
                    return;
                }
                // Only the first ad is kept, matching setAdCount(1). The interval goes to the ad
                // unchanged, without the seconds conversion that GDTAggrBanner applies.
                expressAd = ads.get(0);
                expressAd.setSlideIntervalTime(autoRefreshInterval);
                loadListener._onAdLoaded();
            }
        });
    }

    @Override
    public void onAdClicked(View view, int type) {
        bannerListener.onAdClicked();
    }

    @Override
    public void onAdShow(View view, int type) {
        bannerListener.onAdShow();
    }

    @Override
    public void onRenderFail(View view, String msg, int code) {
        LogUtils.e("NxAdSDK", "tt banner render error " + code + " " + msg);
        bannerListener.onError(AdError.ERROR_RENDER_ERR);
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        // Replaces whatever the container held with the rendered view.
        adContainer.removeAllViews();
        adContainer.addView(view);
    }

    @Override
    public void show() {
        // Before a load succeeds expressAd is null and show does nothing. Listener and dislike
        // callback are attached before render so that render results and later events reach this
        // object.
        if (expressAd != null) {
            expressAd.setExpressInteractionListener(this);
            bindDislike(expressAd);
            expressAd.render();
        }
    }

    private void bindDislike(final TTNativeExpressAd ad) {
        // With no live Activity, no dislike callback is set.
        if (activityRef.get() != null) {
            ad.setDislikeCallback(activityRef.get(), new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onSelected(int position, String value) {
                    LogUtils.i("NxAdSDK", "tt banner closed, reason = " + value);
                    // Close is reported first, then the ad is destroyed and the container emptied.
                    bannerListener.onAdClose();
                    ad.destroy();
                    adContainer.removeAllViews();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onRefuse() {
                }
            });
        }
    }
}
