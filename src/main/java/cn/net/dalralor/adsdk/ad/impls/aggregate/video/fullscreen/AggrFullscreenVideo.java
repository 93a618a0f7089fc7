/*
 * Runs one fullscreen video ad load for a caller. load starts the SequenceRequest that was built
 * with this object. Each request call turns one AdRequestConfigVO into a source-specific
 * BaseAggrFullscreenVideo, loads it, and sends failures to the IAggrLoadListener it was given. The
 * adapter's playback events come back through the listener methods here, which forward them to the
 * caller's INxFullscreenVideoListener and report requests, loads, shows and clicks through
 * AdReporter. Between calls the object keeps the latest adapter and its source string, and show
 * and every report use them.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.video.fullscreen;

import android.app.Activity;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.INxFullscreenVideoListener;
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

public class AggrFullscreenVideo implements IAdLoader,
        IBaseAggrAd, IAggrFullscreenVideoListener {
    /**
     * Held weakly so this loader does not keep the Activity alive, so every use must re-read it
     * and allow for null.
     */
    public WeakReference<Activity> activityRef;
    public String placeId;
    public int orientation;
    public boolean volumeOn;
    public INxFullscreenVideoListener customFullscreenVideoListener;
    public BaseAggrFullscreenVideo baseAggrFullscreenVideo;
    
    //顺序请求
    public SequenceRequest sequenceRequest;
    /**
     * Source string of the config whose adapter was created most recently. It stays null until
     * request gets as far as creating an adapter.
     */
    public String adxId;

    public AggrFullscreenVideo(Activity activity, String placeId, int orientation,
            boolean volumeOn, INxFullscreenVideoListener customFullscreenVideoListener) {
        this.activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.orientation = orientation;
        this.volumeOn = volumeOn;
        this.customFullscreenVideoListener = customFullscreenVideoListener;
        // The sequence is keyed by the caller's placeId, not by the per-source place ids that
        // request later reads from each config.
        this.sequenceRequest = new SequenceRequest(this.placeId, this);
    }

    /**
     * Must run on the main thread. Otherwise no request starts and the caller receives
     * ERROR_MAIN_THREAD_ERR instead of a load result.
     */
    public void load() {
        if (AppInfoUtils.isMainThread()) {
            sequenceRequest.start();
        } else {
            customFullscreenVideoListener.onError(AdError.ERROR_MAIN_THREAD_ERR);
        }
    }

    @Override
    public void request(AdRequestConfigVO requestConfigVO, IAggrLoadListener loadListener) {
        // A missing or finishing Activity fails only this config, through loadListener; the
        // caller's listener is not called here.
        if (null == activityRef.get() || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }
        // getType gives null for a source string it does not map. That case and a type with no
        // factory case both end in ERROR_SOURCE_UNSUPPORT.
        AdSourceType sourceType = AdSourceType.getType(requestConfigVO.getSource());
        if (null == sourceType) {
            loadListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
            return;
        }
        // The adapter gets the config's own place id, while the reports below keep the outer
        // placeId. This object receives its playback events and loadListener receives its load
        // result. Any adapter from an earlier request is replaced.
        baseAggrFullscreenVideo = BaseAggrFullscreenVideo.getAggrFullscreenVideo(sourceType,
                activityRef.get(), requestConfigVO.getPlaceId(),
                orientation, volumeOn, this, loadListener);

        if (null == baseAggrFullscreenVideo) {
            loadListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
        } else {
            // Set before the AdReporter call and before load(), so that call and later event reports carry
            // this source.
            adxId = requestConfigVO.getSource();
            AdReporter.reportRequest(placeId, adxId, sequenceRequest.getSequenceId());
            baseAggrFullscreenVideo.load();

        }
    }

    /**
     * Does nothing before any adapter exists. Otherwise it delegates to the most recent adapter,
     * whether or not that adapter loaded.
     */
    @Override
    public void show() {
        if (null != baseAggrFullscreenVideo) {
            baseAggrFullscreenVideo.show();
        }
    }

    @Override
    public void onAdClicked() {
        // Only click and show among the playback events are reported through AdReporter; close,
        // skip, completion and errors go straight to the caller.
        AdReporter.reportClick(placeId, adxId, sequenceRequest.getSequenceId());
        customFullscreenVideoListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        customFullscreenVideoListener.onAdClose();
    }

    @Override
    public void onAdShow() {
        AdReporter.reportShow(placeId, adxId, sequenceRequest.getSequenceId());
        customFullscreenVideoListener.onAdShow();
    }

    @Override
    public void onSkippedVideo() {
        customFullscreenVideoListener.onSkippedVideo();
    }

    @Override
    public void onVideoComplete() {
        customFullscreenVideoListener.onVideoComplete();
    }

    @Override
    public void onError(AdError adError) {
        customFullscreenVideoListener.onError(adError);
    }

    @Override
    public void onRequestSuccess() {
        // Reported with the adxId of the last adapter created, and then the caller is told the ad
        // has loaded.
        AdReporter.reportSuccess(placeId, adxId, sequenceRequest.getSequenceId());
        customFullscreenVideoListener.onAdLoaded();
    }

    @Override
    public void onRequestFail(RequestError sequenceRequestError) {
        // Whatever the RequestError holds, the caller always receives ERROR_NOAD.
        customFullscreenVideoListener.onError(AdError.ERROR_NOAD);
    }
}
