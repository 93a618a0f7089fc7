/*
 * Loads draw video ads through TTAdNative and wraps each returned ad for the app. load() checks
 * the Activity, builds an AdSlot from the placeId, adCount, width and height kept by the base
 * class, and passes this object as the callback; onError or onNativeExpressAdLoad then answers
 * through loadListener. Each wrapper gets mDrawListener, so that ad's own events reach AggrDraw.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.draw;

import android.app.Activity;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.INxDrawVodListener;
import cn.net.dalralor.adsdk.library.utils.LogUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 穿山甲Draw视频
 */
public class TTAggrDrawVod extends BaseAggrDraw implements TTAdNative.NativeExpressAdListener {

    /**
     * 获取广告
     */
    public TTAdNative ttAdNative;

    public TTAggrDrawVod(WeakReference<Activity> activityRef, String placeId, IAggrDrawLoadListener loadListener, int adCount, IAggrDrawListener customDrawListener, float width, float height) {
        super(activityRef, placeId, loadListener, adCount, customDrawListener, width, height);

        // TTAdNative is created from the Activity held at construction; load() checks the weak
        // reference again because it may have been cleared since.
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activityRef.get());
    }


    @Override
    public void show() {

    }

    @Override
    public void load() {
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }

        // 构造广告类型
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(placeId)
                .setSupportDeepLink(true)
                .setAdCount(adCount)
                .setExpressViewAcceptedSize(width, height)
                .build();

        ttAdNative.loadExpressDrawFeedAd(adSlot, this);
    }

    @Override
    public void destroy() {

    }

    @Override
    public void onError(int code, String message) {
        LogUtils.e("NxAdSDK", "tt native draw load error " + code + " " + message);

        // The platform's code and message only reach the log; the listener gets the fixed
        // ERROR_LOAD_ERR.
        loadListener._onAdNotLoaded(AdError.ERROR_LOAD_ERR);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        // A null or empty list counts as no fill and is reported as ERROR_NOAD, not as a load
        // error; for example three requested and zero returned gives ERROR_NOAD.
        if (list == null || list.size() == 0) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOAD);
            return;
        }

        List<INxDrawVodListener> customList = new ArrayList<>();

        for (TTNativeExpressAd ttNativeExpressAd : list) {
            TTAggrDrawVodData data = new TTAggrDrawVodData(mDrawListener);
            data.setTtNativeExpressAd(ttNativeExpressAd);
            customList.add(data);
        }

        loadListener._onAdLoaded(customList);
    }
}
