/*
 * Runs one interstitial placement through a SequenceRequest that is built with this object as its
 * IAggrRequest; load() starts it. request() receives a source config and a load listener, uses the
 * factory to build a source-specific BaseAggrInterstitial, records the source as adxId and starts
 * that adapter's load. The adapter reports its load result to the given listener and its display
 * events back to this object. Those callbacks log tracking with placeId, adxId and the sequence's
 * current index, then forward to the caller's INxInterstitialListener.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.interstitial;

import android.app.Activity;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.INxInterstitialListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IBaseAggrAd;
import cn.net.dalralor.adsdk.AdTrack;
import cn.net.dalralor.adsdk.IAggrRequest;
import cn.net.dalralor.adsdk.RequestError;
import cn.net.dalralor.adsdk.SequenceRequest;
import cn.net.dalralor.adsdk.library.utils.AppInfoUtils;
import cn.net.dalralor.adsdk.models.AdRequestConfigVO;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;

public class AggrInterstitial implements IAggrRequest, IBaseAggrAd, IAggrInterstitialListener {

    public String placeId;
    public WeakReference<Activity> activityRef;
    public BaseAggrInterstitial baseAggrInterstitial;
    public String adxId;
    public INxInterstitialListener customInterstitialListener;
    public float width;
    public float height;
    public SequenceRequest sequenceRequest;

    public AggrInterstitial(Activity activity, String placeId, INxInterstitialListener customInterstitialListener, float width, float height) {
        activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.customInterstitialListener = customInterstitialListener;
        this.width = width;
        this.height = height;

        // The sequence holds the current index that every tracking call reports.
        sequenceRequest = new SequenceRequest(placeId, this);
    }

    public void load() {
        // Off the main thread the sequence is not started, and the caller gets
        // ERROR_MAIN_THREAD_ERR.
        if (AppInfoUtils.isMainThread()) {
            sequenceRequest.start();
        } else {
            customInterstitialListener.onError(AdError.ERROR_MAIN_THREAD_ERR);
        }

    }

    public void show() {
        // Does nothing until a request has produced an adapter.
        if (baseAggrInterstitial != null) {
            baseAggrInterstitial.show();
        }
    }


    @Override
    public void onRequestSuccess() {
        // Tracks the load against the source set by the last request() and the sequence's current
        // index.
        AdTrack.trackLoaded(placeId, adxId, sequenceRequest.getCurrentIndex());
        customInterstitialListener.onAdLoaded();
    }

    @Override
    public void onRequestFail(RequestError error) {
        // The specific RequestError is dropped, so the caller always sees ERROR_NOAD.
        customInterstitialListener.onError(AdError.ERROR_NOAD);
    }

    /**
     * 从聚合广告请求
     *
     * @param aggrAdConfig
     * @param loadListener
     */
    @Override
    public void request(AdRequestConfigVO aggrAdConfig, IAggrLoadListener loadListener) {
        // A missing or finishing activity fails this attempt with ERROR_NOACTIVITY. The failure
        // goes to the given loadListener, not to the caller's listener.
        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
            AdSourceType sourceType = AdSourceType.getType(aggrAdConfig.getSource());
            // A source string that AdSourceType.getType cannot map gives null and fails here. A
            // mapped type that the factory does not build fails at the second check below.
            if (sourceType == null) {
                loadListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
            } else {
                // Each request destroys and replaces the previous adapter, and show() uses the one
                // created last. This object receives the adapter's interstitial events.
                if (baseAggrInterstitial != null) {
                    baseAggrInterstitial.destroy();
                }
                baseAggrInterstitial = BaseAggrInterstitial.getAggrInterstitial(sourceType, activityRef.get(),
                        aggrAdConfig.getPlaceId(), loadListener, this, width, height);
                if (baseAggrInterstitial == null) {
                    loadListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
                } else {
                    // adxId changes only once an adapter exists. It is set before trackRequest, so
                    // the request is logged under the new source.
                    adxId = aggrAdConfig.getSource();
                    AdTrack.trackRequest(placeId, adxId, sequenceRequest.getCurrentIndex());
                    baseAggrInterstitial.load();
                }
            }
        } else {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
        }
    }

    @Override
    public void onAdShow() {
        // Show and click are tracked before they are forwarded. Close, error and render events are
        // forwarded without tracking.
        AdTrack.trackShow(placeId, adxId, sequenceRequest.getCurrentIndex());
        customInterstitialListener.onAdShow();
    }

    @Override
    public void onAdClicked() {
        AdTrack.trackClick(placeId, adxId, sequenceRequest.getCurrentIndex());
        customInterstitialListener.onAdClicked();
    }

    @Override
    public void onAdClosed() {
        customInterstitialListener.onAdClosed();
    }

    @Override
    public void onError(AdError error) {
        customInterstitialListener.onError(error);
    }

    @Override
    public void onRenderSuccess() {
        customInterstitialListener.onRenderSuccess();
    }

    @Override
    public void onRenderFail(AdError error) {
        customInterstitialListener.onRenderFail(error);
    }

}
