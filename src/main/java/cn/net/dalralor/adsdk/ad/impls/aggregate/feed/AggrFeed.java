package cn.net.dalralor.adsdk.ad.impls.aggregate.feed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.INxFeedListener;
import cn.net.dalralor.adsdk.ad.NxFeedAd;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.f2;
import cn.net.dalralor.adsdk.i2;
import cn.net.dalralor.adsdk.j2;
import cn.net.dalralor.adsdk.k2;
import cn.net.dalralor.adsdk.l2;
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
public class AggrFeed implements j2, IAggrFeedLoadListener, IAggrFeedListener {

    /**
     * 单个feed接口
     */
    public BaseAggrFeed baseAggrFeed;

    /**
     * Created once in the constructor; called on load, show and click with the current activity.
     */
    public i2 processor;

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
    public l2 sequenceRequest;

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
        // Takes the activity directly and holds it only weakly.
        this.activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.customFeedListener = customFeedListener;

        this.width = width;
        this.height = height;

        processor = new i2();
        sequenceRequest = new l2(placeId, this);
    }

    @Override
    public void request(AdRequestConfigVO config, IAggrLoadListener requestListener) {
        this.requestListener = requestListener;

        // Each rejection returns before f2.b and load(), so a rejected source records no start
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
        // The factory does not take adCount; it yields null for sources with no feed adapter.
        baseAggrFeed = BaseAggrFeed.getAggrFeed(adType, activityRef.get(), config.getPlaceId(), this, this, width, height);
        if (baseAggrFeed == null) {
            requestListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
            return;
        }
        // Must come before load(), which reads adCount to size the request. The value is the one
        // stored by the latest load(int).
        baseAggrFeed.setAdCount(adCount);

        adxId = config.getSource();

        // 开始请求
        f2.b(placeId, adxId, sequenceRequest.a());

        baseAggrFeed.load();
    }

    /**
     * Main thread only; other threads get ERROR_MAIN_THREAD_ERR. Calls while a request is
     * outstanding are logged and dropped until onRequestSuccess or onRequestFail clears
     * isRequesting. processor.a runs after the sequence has started.
     */
    public synchronized void load(int adCount) {
        if (AppInfoUtils.isMainThread()) {
            if (isRequesting) {
                LogUtils.w("上一次信息流请求未结束");
            } else {
                isRequesting = true;

                this.adCount = adCount;

                sequenceRequest.b();

                processor.a(activityRef.get(), placeId);
            }
        } else {
            customFeedListener.onError(AdError.ERROR_MAIN_THREAD_ERR);
        }
    }

    /**
     * Does nothing until request() has created an adapter. feedData must come from the adapter
     * currently held, since the GDT adapter casts its stored object to its own type.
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
        // Replaced on every load; copies are kept here and handed to the app only in
        // onRequestSuccess.
        feedDataList = new ArrayList<>();

        for (AggrFeedData feedData : nxFeedFeedDataList) {
            NxFeedAd nxFeedAd = new NxFeedAd();
            nxFeedAd.copy(feedData);
            feedDataList.add(nxFeedAd);
        }

        if (requestListener != null) {
            requestListener._onAdLoaded();
        }
    }

    @Override
    public void onRequestSuccess() {
        // 请求成功
        f2.c(placeId, adxId, sequenceRequest.a());
        // Delivers the list built by the most recent _onAdLoaded(List).
        customFeedListener.onAdLoaded(feedDataList);

        isRequesting = false;
    }

    @Override
    public void onRequestFail(k2 adError) {
        // The k2 detail is not forwarded; the app always sees ERROR_NOAD.
        customFeedListener.onError(AdError.ERROR_NOAD);

        isRequesting = false;
    }

    @Override
    public void onError(AdError adError) {
        customFeedListener.onError(adError);
    }

    @Override
    public void onAdShow() {
        // Order: processor, then the f2 event, then the app callback; the same order is kept for
        // clicks.
        processor.b(activityRef.get());

        f2.d(placeId, adxId, sequenceRequest.a());

        customFeedListener.onAdShow();
    }

    @Override
    public void onAdClicked() {
        processor.a(activityRef.get());

        f2.a(placeId, adxId, sequenceRequest.a());

        customFeedListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        customFeedListener.onAdClose();
    }
}
