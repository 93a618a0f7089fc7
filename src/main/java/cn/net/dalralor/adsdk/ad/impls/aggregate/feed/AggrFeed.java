/*
 * Coordinates one feed ad placement across several ad sources, with SequenceRequest given this
 * object as its IAdLoader. load(adCount) starts the sequence on the main thread; request() takes
 * one source config, builds a BaseAggrFeed through the factory and starts it. That loader answers
 * through the _onAdLoaded and _onAdNotLoaded methods here, which convert results to NxFeedAd and
 * tell requestListener; onRequestSuccess hands feedDataList to the app. Show, click and error
 * events from the loader pass through here for timing and reporting before reaching
 * customFeedListener.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.feed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.INxFeedListener;
import cn.net.dalralor.adsdk.ad.NxFeedAd;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.AdReporter;
import cn.net.dalralor.adsdk.AdTimingRecorder;
import cn.net.dalralor.adsdk.IAdLoader;
import cn.net.dalralor.adsdk.RequestError;
import cn.net.dalralor.adsdk.SequenceRequest;
import cn.net.dalralor.adsdk.library.utils.AppInfoUtils;
import cn.net.dalralor.adsdk.library.utils.LogUtils;
import cn.net.dalralor.adsdk.models.AdRequestConfigVO;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 信息流聚合广告
 */
public class AggrFeed implements IAdLoader, IAggrFeedLoadListener, IAggrFeedListener {

    /**
     * 单个feed接口
     */
    public BaseAggrFeed baseAggrFeed;

    /**
     * Receives the Activity and placeId when a load starts, and the Activity on each show and
     * click.
     */
    public AdTimingRecorder timingRecorder;

    /**
     * 需要获取的广告数
     */
    public int adCount;

    /**
     * 宽
     */
    public float width;

    /**
     * 高
     */
    public float height;

    /**
     * activity
     */
    public WeakReference<Activity> activityRef;

    /**
     * id
     */
    public String placeId;

    /**
     * 渠道信息
     */
    public String adxId;

    /**
     * 当前序列请求
     */
    public SequenceRequest sequenceRequest;

    /**
     * 自定义回调
     */
    public INxFeedListener customFeedListener;

    /**
     * 是否正在请求
     */
    public boolean isRequesting = false;

    /**
     * 聚合加载接口
     */
    public IAggrLoadListener requestListener;

    /**
     * 返回list
     */
    public List<NxFeedAd> feedDataList;

    public AggrFeed(Activity activity, String placeId, INxFeedListener customFeedListener, float width, float height) {
        // Only a weak reference is kept; request() checks it is alive and not finishing before any
        // source is tried.
        this.activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.customFeedListener = customFeedListener;

        this.width = width;
        this.height = height;

        timingRecorder = new AdTimingRecorder();
        sequenceRequest = new SequenceRequest(placeId, this);
    }

    @Override
    public void request(AdRequestConfigVO config, IAggrLoadListener requestListener) {
        this.requestListener = requestListener;

        // Each rejection returns before AdReporter.reportRequest and load(), so a rejected source records no start
        // event.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            requestListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }
        AdSourceType adType = AdSourceType.getType(config.getSource());
        if (adType == null) {
            requestListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
            return;
        }
        // The loader gets the slot id from config; the placeId field stays the id used in all four
        // AdReporter calls.
        baseAggrFeed = BaseAggrFeed.getAggrFeed(adType, activityRef.get(), config.getPlaceId(), this, this, width, height);
        if (baseAggrFeed == null) {
            requestListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
            return;
        }
        // Set after construction because the feed factory takes no count, and before load(), which
        // reads adCount when asking the platform for ads.
        baseAggrFeed.setAdCount(adCount);

        // Assigned only once a loader exists, so a rejected source leaves adxId as it was.
        adxId = config.getSource();

        // 开始请求
        AdReporter.reportRequest(placeId, adxId, sequenceRequest.getSequenceId());

        baseAggrFeed.load();
    }

    /**
     * Main thread only; other threads get ERROR_MAIN_THREAD_ERR. Calls while a request is
     * outstanding are logged and dropped until onRequestSuccess or onRequestFail clears
     * isRequesting. timingRecorder.onLoad runs after the sequence has started.
     */
    public synchronized void load(int adCount) {
        if (AppInfoUtils.isMainThread()) {
            if (isRequesting) {
                LogUtils.w("上一次信息流请求未结束");
            } else {
                isRequesting = true;

                this.adCount = adCount;

                sequenceRequest.start();

                timingRecorder.onLoad(activityRef.get(), placeId);
            }
        } else {
            customFeedListener.onError(AdError.ERROR_MAIN_THREAD_ERR);
        }
    }

    /**
     * Does nothing before the first successful request(); otherwise the call goes to the loader
     * created by the most recent request().
     */
    public void bindView(NxFeedAd feedData, ViewGroup nxAdContainer, View nxAdView, ViewGroup nxAdMediaView, List<View> clickViews) {
        if (baseAggrFeed != null) {
            baseAggrFeed.bindView(feedData, nxAdContainer, nxAdView, nxAdMediaView, clickViews);
        }
    }

    @Override
    public void _onAdNotLoaded(AdError adError) {
        if (requestListener != null) {
            requestListener._onAdNotLoaded(adError);
        }
    }

    @Override
    public void _onAdLoaded() {
        if (requestListener != null) {
            requestListener._onAdLoaded();
        }
    }

    @Override
    public void _onAdLoaded(List<AggrFeedData> nxFeedFeedDataList) {
        // Each loaded batch replaces feedDataList with a fresh list, and every AggrFeedData is
        // copied into a new NxFeedAd, so the app gets NxFeedAd objects rather than the loader's.
        feedDataList = new ArrayList<>();

        for (AggrFeedData feedData : nxFeedFeedDataList) {
            NxFeedAd nxFeedAd = new NxFeedAd();
            nxFeedAd.copy(feedData);
            feedDataList.add(nxFeedAd);
        }

        // Only the sequence is told here; the app receives the list later in onRequestSuccess.
        if (requestListener != null) {
            requestListener._onAdLoaded();
        }
    }

    @Override
    public void onRequestSuccess() {
        // 请求成功
        AdReporter.reportSuccess(placeId, adxId, sequenceRequest.getSequenceId());
        // Delivers the list built by the most recent _onAdLoaded(List).
        customFeedListener.onAdLoaded(feedDataList);

        isRequesting = false;
    }

    @Override
    public void onRequestFail(RequestError adError) {
        // The RequestError detail is not forwarded; the app always sees ERROR_NOAD.
        customFeedListener.onError(AdError.ERROR_NOAD);

        isRequesting = false;
    }

    @Override
    public void onError(AdError adError) {
        // Render and video errors from the loader go straight to the app, with no AdReporter event
        // and no change to isRequesting.
        customFeedListener.onError(adError);
    }

    @Override
    public void onAdShow() {
        // Order: timingRecorder, then the AdReporter event, then the app callback; the same order is kept for
        // clicks.
        timingRecorder.onShow(activityRef.get());

        AdReporter.reportShow(placeId, adxId, sequenceRequest.getSequenceId());

        customFeedListener.onAdShow();
    }

    @Override
    public void onAdClicked() {
        timingRecorder.onClick(activityRef.get());

        AdReporter.reportClick(placeId, adxId, sequenceRequest.getSequenceId());

        customFeedListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        // Close has no timing or report step, unlike show and click.
        customFeedListener.onAdClose();
    }
}
