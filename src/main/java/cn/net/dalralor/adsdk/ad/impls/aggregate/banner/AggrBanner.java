/*
 * Drives one banner placement across several ad sources. load starts a SequenceRequest built
 * around this object, and only when called on the main thread. request builds a source adapter for
 * one config through BaseAggrBanner.getAggrBanner and loads it. The adapter calls back into the
 * IAggrBannerListener methods here, which record click, show and success events with the placement
 * id, the chosen source and the sequence id before passing them on to the caller's
 * INxBannerListener. show only acts on the adapter that request stored, so it must come after a
 * request has created one.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.banner;

import android.app.Activity;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.INxBannerListener;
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

public class AggrBanner implements IAdLoader, IBaseAggrAd, IAggrBannerListener {

    public SequenceRequest sequenceRequest;

    /**
     * Source id of the adapter most recently created by request. It is set only after that adapter
     * exists, so later click and show reports name that source.
     */
    public String adxId;

    /**
     * Held weakly so this object does not keep a finished Activity alive. request fails with
     * ERROR_NOACTIVITY when the reference is cleared or the Activity is finishing.
     */
    public WeakReference<Activity> activityRef;

    public BaseAggrBanner baseAggrBanner;

    public INxBannerListener customBannerListener;

    public ViewGroup adContainer;

    public float width;
    public float height;

    public String placeId;

    /**
     * Passed unchanged to each adapter, which decides how to read it.
     */
    public int autoRefreshInterval;

    public AggrBanner(Activity activity, String placeId, ViewGroup adContainer, INxBannerListener bannerListener,int autoRefreshInterval, float width,float height) {
        this.activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.customBannerListener = bannerListener;
        this.adContainer = adContainer;
        this.autoRefreshInterval = autoRefreshInterval;
        this.width = width;
        this.height = height;
        sequenceRequest = new SequenceRequest(placeId, this);
    }

    @Override
    public void load() {
        // A call from any other thread starts no request and gets ERROR_MAIN_THREAD_ERR on the
        // caller's listener.
        if (AppInfoUtils.isMainThread()) {
            sequenceRequest.start();
        } else {
            //主线程提示
            customBannerListener.onError(AdError.ERROR_MAIN_THREAD_ERR);
        }
    }


    @Override
    public void onAdClicked() {
        AdReporter.reportClick(placeId, adxId, sequenceRequest.getSequenceId());
        customBannerListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        customBannerListener.onAdClose();
    }

    @Override
    public void onAdShow() {
        AdReporter.reportShow(placeId, adxId, sequenceRequest.getSequenceId());
        customBannerListener.onAdShow();
    }

    @Override
    public void onError(AdError error) {
        customBannerListener.onError(error);
    }

    @Override
    public void onRequestFail(RequestError failure) {
        // Every request failure reaches the caller as ERROR_NOAD, whatever its cause.
        customBannerListener.onError(AdError.ERROR_NOAD);
    }

    @Override
    public void onRequestSuccess() {
        AdReporter.reportSuccess(placeId, adxId, sequenceRequest.getSequenceId());
        customBannerListener.onAdLoaded();
    }

    @Override
    public void request(AdRequestConfigVO configVO, IAggrLoadListener loadListener) {
        // Adapters need a live Activity, so a missing or finishing one ends the attempt before any
        // adapter is built.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }
        final AdSourceType sourceType = AdSourceType.getType(configVO.getSource());
        if (sourceType == null) {
            // 不支持
            loadListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
            return;
        }
        // The adapter gets the place id from configVO. The placeId field stays the id used in
        // every report.
        this.baseAggrBanner = BaseAggrBanner.getAggrBanner(sourceType, activityRef.get(), configVO.getPlaceId(), adContainer, this, loadListener,autoRefreshInterval, width, height);
        if (this.baseAggrBanner == null) {
            loadListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
            return;
        }
        // adxId is assigned only once the adapter exists, so an unsupported source leaves the
        // previous value in place.
        this.adxId = configVO.getSource();
        AdReporter.reportRequest(placeId, configVO.getSource(), sequenceRequest.getSequenceId());
        baseAggrBanner.load();
    }

    @Override
    public void show() {
        // Does nothing until request has created an adapter.
        if (baseAggrBanner != null) {
            baseAggrBanner.show();
        }
    }
}
