/*
 * Runs one rewarded video ad load for a caller. load starts the SequenceRequest built around this
 * object. Each request call turns one AdRequestConfigVO into a source-specific BaseAggrRewardVideo
 * and loads it, and load failures go to the IAggrLoadListener supplied with that call. The
 * adapter's playback events return through the listener methods here, which report show and click
 * through AdReporter and pass every event on to the caller's INxRewardVideoListener. The latest
 * adapter and its source string persist between calls and are what show and the reports use.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.video.reward;

import android.app.Activity;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.INxRewardVideoListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IBaseAggrAd;
import cn.net.dalralor.adsdk.AdReporter;
import cn.net.dalralor.adsdk.IAdLoader;
import cn.net.dalralor.adsdk.RequestError;
import cn.net.dalralor.adsdk.SequenceRequest;
import cn.net.dalralor.adsdk.library.utils.AppInfoUtils;
import cn.net.dalralor.adsdk.models.AdRequestConfigVO;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;

public class AggrRewardVideo implements IAdLoader,
        IBaseAggrAd, IAggrRewardVideoListener {
    /**
     * A weak reference, so the Activity can be collected while loads run, and each use must handle
     * get() returning null.
     */
    public WeakReference<Activity> activityRef;
    public String placeId;
    public int orientation;
    public boolean volumeOn;
    public INxRewardVideoListener customRewardVideoListener;
    public BaseAggrRewardVideo baseAggrRewardVideo;

    //顺序请求
    public SequenceRequest sequenceRequest;
    /**
     * Source of the most recently created adapter. It is null until some request succeeds in
     * creating one.
     */
    public String adxId;

    public AggrRewardVideo(Activity activity, String placeId, int orientation,
            boolean volumeOn, INxRewardVideoListener customRewardVideoListener) {
        this.activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.orientation = orientation;
        this.volumeOn = volumeOn;
        this.customRewardVideoListener = customRewardVideoListener;
        // Bound to the caller's placeId, not to the per-source place ids that later arrive in each
        // config.
        this.sequenceRequest = new SequenceRequest(placeId, this);
    }

    /**
     * Only starts the sequence on the main thread. On any other thread the caller gets
     * ERROR_MAIN_THREAD_ERR and nothing is requested.
     */
    public void load() {
        if (AppInfoUtils.isMainThread()) {
            sequenceRequest.start();
        } else {
            customRewardVideoListener.onError(AdError.ERROR_MAIN_THREAD_ERR);
        }
    }

    @Override
    public void request(AdRequestConfigVO requestConfigVO, IAggrLoadListener loadListener) {
        // A gone or finishing Activity fails this config through loadListener without notifying
        // the caller directly.
        if (null == activityRef.get() || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }
        // A source string with no AdSourceType, or a type the factory has no case for, both
        // produce ERROR_SOURCE_UNSUPPORT.
        AdSourceType sourceType = AdSourceType.getType(requestConfigVO.getSource());
        if (null == sourceType) {
            loadListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
            return;
        }
        // Replaces any adapter from a previous request. It is given the config's own place id plus
        // this object as its event sink.
        baseAggrRewardVideo = BaseAggrRewardVideo.getAggrRewardVideo(sourceType,
                activityRef.get(), requestConfigVO.getPlaceId(),
                orientation, volumeOn, this, loadListener);

        if (null == baseAggrRewardVideo) {
            loadListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
        } else {
            // Assigned before the AdReporter call and load(), so that call and the event reports that
            // follow carry this source.
            adxId = requestConfigVO.getSource();
            AdReporter.reportRequest(placeId, adxId, sequenceRequest.getSequenceId());
            baseAggrRewardVideo.load();

        }
    }

    /**
     * A no-op until an adapter exists. After that it always delegates to the latest adapter.
     */
    @Override
    public void show() {
        if (null != baseAggrRewardVideo) {
            baseAggrRewardVideo.show();
        }
    }

    @Override
    public void onAdClicked() {
        // Click and show are the only events reported through AdReporter, and both carry the outer
        // placeId, the current adxId and the sequence id.
        AdReporter.reportClick(placeId, adxId, sequenceRequest.getSequenceId());
        customRewardVideoListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        customRewardVideoListener.onAdClose();
    }

    @Override
    public void onAdShow() {
        AdReporter.reportShow(placeId, adxId, sequenceRequest.getSequenceId());
        customRewardVideoListener.onAdShow();
    }

    @Override
    public void onSkippedVideo() {
        customRewardVideoListener.onSkippedVideo();
    }

    @Override
    public void onVideoComplete() {
        customRewardVideoListener.onVideoComplete();
    }

    @Override
    public void onError(AdError adError) {
        customRewardVideoListener.onError(adError);
    }

    @Override
    public void onRequestSuccess() {
        // The success report uses the adxId of the last adapter created, and then the caller
        // learns the ad is loaded.
        AdReporter.reportSuccess(placeId, adxId, sequenceRequest.getSequenceId());
        customRewardVideoListener.onAdLoaded();
    }

    @Override
    public void onRequestFail(RequestError sequenceRequestError) {
        // The RequestError's details are dropped, and the caller always receives ERROR_NOAD.
        customRewardVideoListener.onError(AdError.ERROR_NOAD);
    }
}
