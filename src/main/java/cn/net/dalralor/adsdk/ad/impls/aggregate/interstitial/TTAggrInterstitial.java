/*
 * Interstitial adapter for the TT ad SDK. load() requests a single express interaction ad at the
 * stored width and height, keeps the first result in ttAd and reports the outcome to loadListener.
 * show() does nothing until a load has succeeded. It then attaches the interaction listener and
 * calls render(), and the ad is put on screen only in the render-success callback. destroy()
 * releases the kept ad.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.interstitial;

import android.app.Activity;
import android.view.View;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.library.utils.LogUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

public class TTAggrInterstitial extends BaseAggrInterstitial {

    public TTAdNative ttAdNative;
    /**
     * Null until a load succeeds; show() and destroy() both read it.
     */
    public TTNativeExpressAd ttAd;

    public TTAggrInterstitial(Activity activity, String placeId, IAggrLoadListener loadListener,
                              IAggrInterstitialListener interstitialListener, float width, float height) {
        super(activity, placeId, loadListener, interstitialListener, width, height);
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    @Override
    public void load() {
        // Width and height go to the SDK exactly as stored, with no px-to-dp conversion.
        AdSlot adSlot = new AdSlot.Builder().
                setCodeId(placeId).
                setSupportDeepLink(true).
                setAdCount(1).setExpressViewAcceptedSize(
                width, height).
                build();

        ttAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                LogUtils.e("NxAdSDK", "tt interstitial load error " + i + " " + s);
                loadListener._onAdNotLoaded(AdError.ERROR_LOAD_ERR);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // Only the first ad is kept, and a null or empty list is ERROR_NOAD. Calling
                // load() again on the same instance replaces ttAd.
                if (list == null || list.size() == 0) {
                    loadListener._onAdNotLoaded(AdError.ERROR_NOAD);
                } else {
                    ttAd = list.get(0);
                    loadListener._onAdLoaded();
                }
            }
        });
    }

    @Override
    public void show() {
        if (ttAd != null) {
            // The listener is attached before render() so that the render result arrives in it.
            ttAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                @Override
                public void onAdDismiss() {
                    interstitialListener.onAdClosed();
                }

                @Override
                public void onAdClicked(View view, int i) {
                    interstitialListener.onAdClicked();
                }

                @Override
                public void onAdShow(View view, int i) {
                    interstitialListener.onAdShow();
                }

                @Override
                public void onRenderFail(View view, String s, int i) {
                    LogUtils.e("NxAdSDK", "tt interstitial render error " + i + " " + s);
                    interstitialListener.onRenderFail(AdError.ERROR_RENDER_ERR);
                }

                @Override
                public void onRenderSuccess(View view, float v, float v1) {
                    // If the activity is gone by the time rendering finishes, the result is
                    // reported as a render failure with ERROR_NOACTIVITY and the ad is not shown.
                    if (activityRef.get() == null) {
                        interstitialListener.onRenderFail(AdError.ERROR_NOACTIVITY);
                    } else {
                        // The caller is told of render success before showInteractionExpressAd is
                        // called.
                        interstitialListener.onRenderSuccess();
                        ttAd.showInteractionExpressAd(activityRef.get());
                    }

                }
            });
            ttAd.render();
        }
    }

    @Override
    public void destroy() {
        // With no loaded ad, this does nothing.
        if (ttAd != null) {
            ttAd.destroy();
        }
    }
}
