/*
 * Holds the settings shared by one draw video ad source and picks the concrete loader for a source
 * type. AggrDraw.request passes itself as both the load listener and the interaction listener, so
 * subclasses report load results through loadListener and show, click and error events through
 * mDrawListener, both ending in AggrDraw. The fields are set once in the constructor and read by
 * subclasses when load() builds the platform request.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.draw;

import android.app.Activity;

import cn.net.dalralor.adsdk.ad.impls.aggregate.IBaseAggrAd;
import cn.net.dalralor.adsdk.ks.adapter.draw.KsAggrDrawVod;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;

/**
 * Draw视频广告
 */
public abstract class BaseAggrDraw implements IBaseAggrAd {

    /**
     * 上下文
     */
    public WeakReference<Activity> activityRef;

    /**
     * id
     */
    public String placeId;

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
     * 加载成功回调
     */
    public IAggrDrawLoadListener loadListener;

    /**
     * 交互回调
     */
    public IAggrDrawListener mDrawListener;

    /**
     * 构造方法
     *
     * @param activityRef         上下文
     * @param placeId             id
     * @param loadListener        加载回调接口
     * @param customDrawListener 交互接口
     */
    public BaseAggrDraw(WeakReference<Activity> activityRef, String placeId, IAggrDrawLoadListener loadListener, int adCount, IAggrDrawListener customDrawListener, float width, float height) {
        this.activityRef = activityRef;
        this.placeId = placeId;
        this.loadListener = loadListener;
        this.mDrawListener = customDrawListener;

        this.width = width;
        this.height = height;
        // adCount arrives through the constructor here, whereas the feed base class receives it
        // later through setAdCount.
        this.adCount = adCount;
    }

    /**
     * 工厂方法
     *
     * @param adType              平台类型
     * @param activity            上下文
     * @param placeId             id
     * @param loadListener        加载回调接口
     * @param customDrawListener 交互接口
     */
    public static BaseAggrDraw getAggrDraw(AdSourceType adType, Activity activity, String placeId, IAggrDrawLoadListener loadListener, int adCount, IAggrDrawListener customDrawListener, float width, float height) {
        BaseAggrDraw drawFeed = null;
        switch (adType) {
            case CSJ:
                drawFeed = new TTAggrDrawVod(new WeakReference<>(activity), placeId, loadListener, adCount, customDrawListener, width, height);
                break;
            case KS:
                drawFeed = new KsAggrDrawVod(new WeakReference<>(activity), placeId, loadListener, adCount, customDrawListener, width, height);
                break;
            // Any type other than CSJ or KS leaves drawFeed null, which AggrDraw.request reports
            // as ERROR_SOURCE_UNSUPPORT without reporting a request start.
            default:
                break;
        }

        return drawFeed;
    }

    public abstract void destroy();
}
