/*
 * Loads express feed ads from the TT ad SDK and wraps them as AggrFeedExpressData for the
 * aggregate feed layer. load() builds an AdSlot from the stored size and inherited adCount and
 * hands it to the SDK with this object as the callback. The SDK then calls onError or
 * onNativeExpressAdLoad, which report to loadListener. Each loaded ad gets an interaction listener
 * and, when the activity is still reachable, a dislike callback, so show, click, render-failure
 * and close events reach feedExpressListener.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.feed.express;

import android.app.Activity;
import android.view.View;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.library.utils.DeviceUtils;
import cn.net.dalralor.adsdk.library.utils.LogUtils;
import cn.net.dalralor.adsdk.models.AdSourceType;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.ArrayList;
import java.util.List;

public class TTAggrFeedExpress extends BaseAggrFeedExpress implements TTAdNative.NativeExpressAdListener {

    /**
     * Created once per instance from the constructor's activity and reused by every load() call.
     */
    public TTAdNative ttAdNative;

    public TTAggrFeedExpress(Activity activity, String placeId, IAggrFeedExpressLoadListener loadListener,
                             IAggrFeedExpressListener feedExpressListener, float width, float height) {
        super(activity, placeId, loadListener, feedExpressListener, width, height);
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    @Override
    public void load() {
        // The activity is held weakly, so a collected or finishing activity ends the load at once
        // with ERROR_NOACTIVITY and the SDK is never called.
        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
            // Width always goes through px2dp. A height within 1e-5 of zero is sent as 0 without
            // conversion, so 0.000001f gives 0, while a height such as 600f goes through px2dp.
            AdSlot adSlot = new AdSlot.Builder().
                    setCodeId(placeId).
                    setSupportDeepLink(true).
                    setAdCount(adCount).setExpressViewAcceptedSize(
                    DeviceUtils.px2dp(activityRef.get(), width),
                    Math.abs(height) < 1e-5 ? 0 : DeviceUtils.px2dp(activityRef.get(), height)
            ).
                    setImageAcceptedSize(640, 320).
                    build();
            ttAdNative.loadNativeExpressAd(adSlot, this);
        } else {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
        }

    }

    @Override
    public void onError(int code, String message) {
        LogUtils.e("NxAdSDK", "tt express feed load error " + code + " " + message);
        loadListener._onAdNotLoaded(AdError.ERROR_LOAD_ERR);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        // A null or empty list is reported as ERROR_NOAD rather than as an empty success.
        if (ads == null || ads.size() == 0) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOAD);
        } else {
            List<AggrFeedExpressData> aggrFeedExpressDataList = new ArrayList<>();
            // Every ad is wrapped with source type CSJ and its express view, and its listeners are
            // bound before the list is delivered through _onAdLoaded.
            for (TTNativeExpressAd ttAd : ads) {
                AggrFeedExpressData aggrAd = new AggrFeedExpressData(AdSourceType.CSJ, ttAd, ttAd.getExpressAdView());
                bindAdListener(ttAd);
                aggrFeedExpressDataList.add(aggrAd);
            }
            loadListener._onAdLoaded(aggrFeedExpressDataList);
        }
    }

    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int i) {
                feedExpressListener.onAdClicked();
            }

            @Override
            public void onAdShow(View view, int i) {
                feedExpressListener.onAdShow();
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                LogUtils.e("NxAdSDK", "tt express feed render error " + i + " " + s);
                // The failing ad is passed with ERROR_RENDER_ERR, which tells the receiver which
                // item of a multi-ad load failed.
                feedExpressListener.onRenderFail(ad, AdError.ERROR_RENDER_ERR);
            }

            @Override
            public void onRenderSuccess(View view, float v, float v1) {

            }
        });
        bindDislike(ad);
    }

    /**
     * Registers the close callback only while the activity is reachable. If the activity has been
     * collected, the ad gets no dislike handling and onAdClose is not reported for it from here.
     */
    private void bindDislike(TTNativeExpressAd ad) {
        if (activityRef.get() != null) {
            ad.setDislikeCallback(activityRef.get(), new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onSelected(int i, String s) {
                    LogUtils.i("NxAdSDK", "tt express feed close, reason = " + s);
                    feedExpressListener.onAdClose(ad);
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
