/*
 * Loads and plays a rewarded video through the com.bytedance.sdk.openadsdk SDK, and the factory
 * uses it for CSJ sources. load builds an AdSlot from the stored place id and orientation and
 * keeps the ad the SDK hands back. show attaches this object as the ad's interaction listener and
 * then plays it, so the SDK's callbacks below reach rewardVideoListener. Load results go only to
 * loadListener, while a playback failure goes to rewardVideoListener as ERROR_VIDEO_ERR.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.video.reward;

import android.app.Activity;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.library.utils.LogUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

public class TTAggrRewardVideo extends BaseAggrRewardVideo implements
        TTRewardVideoAd.RewardAdInteractionListener {

    /**
     * Built once, in the constructor, and shared by every load.
     */
    public TTAdNative ttAdNative;
    /**
     * Null until onRewardVideoAdLoad runs; show checks it before playing.
     */
    public TTRewardVideoAd rewardVideoAd;

    public TTAggrRewardVideo(Activity activity, String placeId, int orientation,
                                boolean volumeOn,
                                IAggrRewardVideoListener rewardVideoListener,
                                IAggrLoadListener loadListener) {
        super(activity, placeId, orientation, volumeOn, rewardVideoListener, loadListener);
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }


    @Override
    public void load() {
        // Reports ERROR_NOACTIVITY straight away when the Activity is gone or finishing, so the
        // SDK is never called without one.
        if (null == activityRef.get() || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }

        // The code id is this config's per-source placeId. Deep links are allowed and the stored
        // orientation is passed on.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setOrientation(orientation)
                .build();
        ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                // The SDK's code and message are logged only, and loadListener always gets
                // ERROR_NOAD.
                LogUtils.e("NxAdSDK", "tt rewardvideo load error "+i+" "+s);
                loadListener._onAdNotLoaded(AdError.ERROR_NOAD);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                // Kept before _onAdLoaded so that a show started from that callback sees the ad.
                rewardVideoAd = ttRewardVideoAd;
                loadListener._onAdLoaded();
            }

            @Override
            public void onRewardVideoCached() {

            }
        });
    }

    @Override
    public void show() {
        // Silently skipped when the Activity is gone or no ad has loaded, with no callback to
        // either listener.
        if (null != activityRef.get() && null != rewardVideoAd) {
            rewardVideoAd.setRewardAdInteractionListener(this);
            rewardVideoAd.showRewardVideoAd(activityRef.get());
        }
    }

    @Override
    public void onAdShow() {
        rewardVideoListener.onAdShow();

    }

    @Override
    public void onAdVideoBarClick() {
        // A video bar click counts as a general ad click for the caller.
        rewardVideoListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        rewardVideoListener.onAdClose();
    }

    @Override
    public void onVideoComplete() {
        rewardVideoListener.onVideoComplete();
    }

    @Override
    public void onVideoError() {
        // Playback failures reach the caller's listener as ERROR_VIDEO_ERR, not through
        // loadListener.
        rewardVideoListener.onError(AdError.ERROR_VIDEO_ERR);
    }

    @Override
    public void onSkippedVideo() {
        rewardVideoListener.onSkippedVideo();
    }

    @Override
    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
        //TODO 验证回调
    }

}
