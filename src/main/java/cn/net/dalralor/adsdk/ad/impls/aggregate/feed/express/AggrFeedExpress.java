/*
 * Drives express feed loading for one placeId and passes the results to the app's
 * INxFeedExpressListener. load(count) runs only on the main thread, blocks overlapping loads with
 * isRequesting and starts the SequenceRequest. request() takes one source configuration, creates
 * the matching adapter with BaseAggrFeedExpress.getAggrFeedExpress and loads it. Adapter load
 * results come back through _onAdLoaded and _onAdNotLoaded, which tell requestListener.
 * onRequestSuccess and onRequestFail clear isRequesting. Show and click events are timed, reported
 * with placeId, adxId and the sequence id, and forwarded. feedDataList holds delivered ads until
 * they close, fail to render or onDestroy drops the list.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.feed.express;

import android.app.Activity;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.INxFeedExpressListener;
import cn.net.dalralor.adsdk.ad.NxFeedExpressAd;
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
 * 信息流代理类
 * 主要用做代理汇聚广告形成广告拉取逻辑
 */
public class AggrFeedExpress implements IAdLoader, IAggrFeedExpressLoadListener, IAggrFeedExpressListener {
    /**
     * The Activity is held weakly so that this loader does not keep it alive.
     */
    public WeakReference<Activity> activityRef;
    /**
     * This listener is replaced on every request() call, so only the latest source's outcome is
     * forwarded.
     */
    public IAggrLoadListener requestListener;
    public BaseAggrFeedExpress baseAggrFeedExpress;
    public INxFeedExpressListener customFeedListener;
    /**
     * This list becomes null after onDestroy, and the callbacks treat null as meaning "destroyed".
     */
    public List<NxFeedExpressAd> feedDataList;
    public String placeId;
    /**
     * Holds the source of the latest request whose adapter was created, and is used in every
     * report.
     */
    public String adxId;
    public SequenceRequest sequenceRequest;
    public AdTimingRecorder timingRecorder;
    /**
     * Set by load(count) and passed to each adapter in request().
     */
    public int adCount;
    public float width;
    public float height;
    /**
     * Set by load and cleared only in onRequestSuccess or onRequestFail.
     */
    public boolean isRequesting;

    public AggrFeedExpress(Activity activity, String placeId, INxFeedExpressListener listener, float width, float height) {
        activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.customFeedListener = listener;
        this.width = width;
        this.height = height;
        this.timingRecorder = new AdTimingRecorder();
        feedDataList = new ArrayList<>();
        // Created once per instance, and its getSequenceId ties together the request, success,
        // show and click reports.
        sequenceRequest = new SequenceRequest(placeId, this);
    }

    @Override
    public void _onAdLoaded(List<AggrFeedExpressData> list) {
        // Each adapter item is copied into a new NxFeedExpressAd. Only this batch goes to
        // onAdLoaded, while feedDataList keeps every batch. After onDestroy nothing is delivered.
        if (feedDataList == null) return;
        List<NxFeedExpressAd> add = new ArrayList<>();
        for (AggrFeedExpressData item : list) {
            NxFeedExpressAd target = new NxFeedExpressAd();
            target.copy(item);
            add.add(target);
        }
        feedDataList.addAll(add);
        customFeedListener.onAdLoaded(add);
        if (requestListener != null)
            requestListener._onAdLoaded();
    }

    @Override
    public void _onAdNotLoaded(AdError e) {
        // Failure goes only to the request listener. customFeedListener hears of failure through
        // onRequestFail.
        if (requestListener != null)
            requestListener._onAdNotLoaded(e);
    }
    
    /**
     * 信息流广告获取
     * 主线程调用
     */
    public synchronized void load(int count) {
        // Off the main thread the load is refused with ERROR_MAIN_THREAD_ERR, and isRequesting
        // stays unchanged.
        if (AppInfoUtils.isMainThread()) {
            // A load arriving while one is running is dropped with a warning. For example, load(3)
            // followed by load(2) keeps the count at 3.
            if (isRequesting) {
                LogUtils.w("上一次信息流请求未结束");
                return;
            }
            isRequesting = true;
            // The count is stored before start() so that any request() begun from it sees the new
            // value.
            adCount = count;
            sequenceRequest.start();
            timingRecorder.onLoad(activityRef.get(), placeId);
        } else {
            customFeedListener.onError(AdError.ERROR_MAIN_THREAD_ERR);
        }
    }

    @Override
    public void onAdClicked() {
        // Timing is recorded first, then the click is reported under the current adxId, then the
        // app is notified.
        timingRecorder.onClick(activityRef.get());
        AdReporter.reportClick(placeId, adxId, sequenceRequest.getSequenceId());
        customFeedListener.onAdClicked();
    }

    @Override
    public void onAdClose(Object o) {
        if (feedDataList == null) return;
        // The ad is found by identity against the platform object from getClazz. Breaking right
        // after remove stops the for-each loop from going on over a changed list.
        for (NxFeedExpressAd item : feedDataList) {
            if (item.getClazz() == o) {
                customFeedListener.onAdClose(item);
                feedDataList.remove(item);
                break;
            }
        }
    }

    @Override
    public void onAdShow() {
        timingRecorder.onShow(activityRef.get());
        AdReporter.reportShow(placeId, adxId, sequenceRequest.getSequenceId());
        customFeedListener.onAdShow();
    }

    /**
     * After this runs, _onAdLoaded, onAdClose and onRenderFail return early because feedDataList
     * is null.
     */
    public synchronized void onDestroy() {
        if (feedDataList != null) {
            feedDataList.clear();
            feedDataList = null;
        }
    }

    @Override
    public void onError(AdError e) {
        // Adapter errors are passed straight to the app without being reported.
        customFeedListener.onError(e);
    }

    @Override
    public void onRenderFail(Object o, AdError e) {
        if (feedDataList == null) return;
        for (NxFeedExpressAd item : feedDataList) {
            if (item.getClazz() == o) {
                customFeedListener.onRenderFail(item, e);
                feedDataList.remove(item);
                break;
            }
        }
    }

    @Override
    public void onRequestFail(RequestError error) {
        // Every RequestError reaches the app as ERROR_NOAD.
        customFeedListener.onError(AdError.ERROR_NOAD);
        isRequesting = false;

    }

    @Override
    public void onRequestSuccess() {
        AdReporter.reportSuccess(placeId, adxId, sequenceRequest.getSequenceId());
        isRequesting = false;
    }

    @Override
    public void request(AdRequestConfigVO configVO, IAggrLoadListener listener) {
        // The listener is stored before any check so that later adapter callbacks can reach it.
        requestListener = listener;
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            listener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
        } else {
            // An unknown source string and a type without an adapter both end in
            // ERROR_SOURCE_UNSUPPORT.
            AdSourceType adType = AdSourceType.getType(configVO.getSource());
            if (adType == null) {
                listener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
                return;
            }

            baseAggrFeedExpress = BaseAggrFeedExpress.getAggrFeedExpress(adType, activityRef.get(), configVO.getPlaceId(), this, this, width, height);
            if (baseAggrFeedExpress == null) {
                listener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
                return;
            }
            baseAggrFeedExpress.setAdCount(adCount);
            // adxId changes only once an adapter exists, so an unsupported source leaves the
            // previous value in place.
            adxId = configVO.getSource();
            AdReporter.reportRequest(placeId, adxId, sequenceRequest.getSequenceId());
            baseAggrFeedExpress.load();
        }
    }

    /**
     * This no-argument variant only forwards success to the request listener; it delivers no ads.
     */
    @Override
    public void _onAdLoaded() {
        if (requestListener != null)
            requestListener._onAdLoaded();
    }


}
