/*
 * Loads and plays a fullscreen video through the com.bytedance.sdk.openadsdk SDK, and the factory
 * uses it for CSJ sources. load builds an AdSlot from the stored place id and orientation, then
 * keeps the ad that the SDK returns. show registers this object as that ad's interaction listener
 * and then plays it, so the SDK's playback callbacks below reach fullscreenVideoListener. Load
 * success and failure go only to loadListener.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.video.fullscreen;

import android.app.Activity;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.library.utils.LogUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

public class TTAggrFullscreenVideo extends BaseAggrFullscreenVideo implements
        TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {

    /**
     * Created once, in the constructor, from the Activity passed in, and reused by every load.
     */
    public TTAdNative ttAdNative;
    /**
     * Null until a load succeeds, and show checks it, so a show before that does nothing.
     */
    public TTFullScreenVideoAd fullScreenVideoAd;

    public TTAggrFullscreenVideo(Activity activity, String placeId, int orientation,
                              boolean volumeOn,
                              IAggrFullscreenVideoListener fullscreenVideoListener,
                              IAggrLoadListener loadListener) {
        super(activity, placeId, orientation, volumeOn, fullscreenVideoListener, loadListener);
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }


    @Override
    public void load() {
        // Fails at once with ERROR_NOACTIVITY when the Activity is gone or finishing, without
        // calling the SDK.
        if (null == activityRef.get() || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }

        // placeId here is the per-source id from the request config and is sent as the SDK code
        // id. Deep links are allowed and the stored orientation is passed through.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setOrientation(orientation)
                .build();
        ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                // The SDK's error code and message are only logged; the load listener always
                // receives ERROR_NOAD.
                LogUtils.e("NxAdSDK", "tt fullscreen load error "+i+" "+s);
                loadListener._onAdNotLoaded(AdError.ERROR_NOAD);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                // Stored before _onAdLoaded so that a show triggered from that callback finds the
                // ad.
                fullScreenVideoAd = ttFullScreenVideoAd;
                loadListener._onAdLoaded();
            }

            @Override
            public void onFullScreenVideoCached() {

            }
        });
    }

    @Override
    public void show() {
        // Returns silently if the Activity has been collected or no ad has loaded, and no error
        // reaches either listener.
        if (null == activityRef.get() || null == fullScreenVideoAd) {
            return;
        }
        // Set before playback starts so that the first playback events already reach this object.
        fullScreenVideoAd.setFullScreenVideoAdInteractionListener(this);
        fullScreenVideoAd.showFullScreenVideoAd(activityRef.get());
    }

    @Override
    public void onAdShow() {
        fullscreenVideoListener.onAdShow();
    }

    @Override
    public void onAdVideoBarClick() {
        // The SDK's video bar click is reported as a general ad click.
        fullscreenVideoListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        fullscreenVideoListener.onAdClose();
    }

    @Override
    public void onVideoComplete() {
        fullscreenVideoListener.onVideoComplete();
    }

    @Override
    public void onSkippedVideo() {
        fullscreenVideoListener.onSkippedVideo();
    }
}
