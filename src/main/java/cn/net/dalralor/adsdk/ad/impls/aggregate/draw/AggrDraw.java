package cn.net.dalralor.adsdk.ad.impls.aggregate.draw;

import android.app.Activity;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.INxDrawListener;
import cn.net.dalralor.adsdk.ad.INxDrawVodListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.AdReporter;
import cn.net.dalralor.adsdk.IAdLoader;
import cn.net.dalralor.adsdk.RequestError;
import cn.net.dalralor.adsdk.SequenceRequest;
import cn.net.dalralor.adsdk.library.utils.AppInfoUtils;
import cn.net.dalralor.adsdk.library.utils.LogUtils;
import cn.net.dalralor.adsdk.models.AdRequestConfigVO;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Draw信息流聚合广告
 */
public class AggrDraw implements IAdLoader, IAggrDrawLoadListener, IAggrDrawListener {

    /**
     * 单个Draw接口
     */
    public BaseAggrDraw baseAggrDraw;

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
    public INxDrawListener customDrawListener;

    /**
     * 是否正在请求
     */
    public boolean isRequesting = false;

    /**
     * 聚合加载接口
     */
    public IAggrLoadListener requestListener;

    /**
     * placeId is handed to SequenceRequest together with this object; the same SequenceRequest instance then supplies the
     * value passed to every AdReporter call below, so start, success, show and click events for one
     * placement share it.
     */
    public AggrDraw(WeakReference<Activity> activityRef, String placeId, INxDrawListener customDrawListener, float width, float height) {
        this.activityRef = activityRef;
        this.placeId = placeId;
        this.customDrawListener = customDrawListener;

        this.width = width;
        this.height = height;

        sequenceRequest = new SequenceRequest(placeId, this);
    }

    @Override
    public void request(AdRequestConfigVO config, IAggrLoadListener requestListener) {
        // Stored before any check so every early return below can report through the caller that
        // issued this request.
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
        // adCount is the value stored by the latest load(int). The adapter uses the source's own
        // placeId from config, not this.placeId. The factory yields null for every source except
        // CSJ and KS.
        baseAggrDraw = BaseAggrDraw.getAggrDraw(adType, activityRef.get(), config.getPlaceId(), this, adCount, this, width, height);
        if (baseAggrDraw == null) {
            requestListener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
            return;
        }
        // Set only after an adapter exists, so later show and click events are tagged with the
        // source actually loading.
        adxId = config.getSource();

        // 开始请求
        AdReporter.reportRequest(placeId, adxId, sequenceRequest.getSequenceId());

        baseAggrDraw.load();
    }

    /**
     * Main thread only; any other thread gets ERROR_MAIN_THREAD_ERR and nothing starts. Calls made
     * while a request is outstanding are logged and dropped; isRequesting is cleared only in
     * onRequestSuccess or onRequestFail. adCount is stored before sequenceRequest.start() so request()
     * can read it.
     */
    public synchronized void load(int adCount) {
        if (AppInfoUtils.isMainThread()) {
            if (isRequesting) {
                LogUtils.w("上一次信息流请求未结束");
            } else {
                isRequesting = true;

                this.adCount = adCount;

                sequenceRequest.start();
            }
        } else {
            customDrawListener.onError(AdError.ERROR_MAIN_THREAD_ERR);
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
    public void _onAdLoaded(List<INxDrawVodListener> nxDrawFeedDataList) {
        // Draw ads reach the app here, before the aggregate listener is told, rather than in
        // onRequestSuccess.
        customDrawListener.onAdLoaded(nxDrawFeedDataList);

        if (requestListener != null) {
            requestListener._onAdLoaded();
        }
    }

    @Override
    public void onRequestSuccess() {
        // 请求成功
        AdReporter.reportSuccess(placeId, adxId, sequenceRequest.getSequenceId());

        isRequesting = false;
    }

    @Override
    public void onRequestFail(RequestError adError) {
        // The RequestError detail is not forwarded; the app always sees ERROR_NOAD.
        customDrawListener.onError(AdError.ERROR_NOAD);

        isRequesting = false;
    }

    @Override
    public void onRenderFail(AdError adError) {
        customDrawListener.onRenderFail(adError);
    }

    @Override
    public void onAdShow() {
        AdReporter.reportShow(placeId, adxId, sequenceRequest.getSequenceId());

        customDrawListener.onAdShow();
    }

    @Override
    public void onAdClicked() {
        AdReporter.reportClick(placeId, adxId, sequenceRequest.getSequenceId());

        customDrawListener.onAdClicked();
    }

    @Override
    public void onAdClose() {
        customDrawListener.onAdClose();
    }

    @Override
    public void onError(AdError adError) {
        customDrawListener.onError(adError);
    }
}
