/*
 * Holds the settings shared by every feed ad source and maps a source type to the loader that
 * serves it. AggrFeed passes itself as both listeners: subclasses report loaded batches through
 * loadListener and show, click and error events through feedListener. The constructor fixes the
 * Activity, slot id, size and listeners; adCount arrives afterwards through setAdCount, and
 * bindView later attaches one loaded ad to the app's views.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.feed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.net.mobius.mg.adapter.feed.MgAggrFeed;
import cn.net.mobius.sm.adapter.feed.SmAggrFeed;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IBaseAggrAd;
import cn.net.dalralor.adsdk.baidu.adapter.feed.BdAggrFeed;
import cn.net.dalralor.adsdk.ks.adapter.feed.KsAggrFeed;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 信息流广告
 */
public abstract class BaseAggrFeed implements IBaseAggrAd {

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
    public IAggrFeedLoadListener loadListener;

    /**
     * 交互回调
     */
    public IAggrFeedListener feedListener;

    /**
     * 构造方法
     *
     * @param activity       上下文
     * @param placeId        id
     * @param loadListener   加载回调接口
     * @param customFeedListener 交互接口
     */
    public BaseAggrFeed(Activity activity, String placeId, IAggrFeedLoadListener loadListener, IAggrFeedListener customFeedListener, float width, float height) {
        // The Activity is wrapped here rather than by the caller; AggrFeed passes
        // activityRef.get(), which request() has just checked is alive and not finishing.
        activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.loadListener = loadListener;
        this.feedListener = customFeedListener;

        this.width = width;
        this.height = height;
    }

    /**
     * 工厂方法
     *
     * @param adType         平台类型
     * @param activity       上下文
     * @param placeId        id
     * @param loadListener   加载回调接口
     * @param customFeedListener 交互接口
     */
    public static BaseAggrFeed getAggrFeed(AdSourceType adType, Activity activity, String placeId, IAggrFeedLoadListener loadListener, IAggrFeedListener customFeedListener, float width, float height) {
        // Seven source types map to a loader; any other type returns null, which AggrFeed.request
        // reports as ERROR_SOURCE_UNSUPPORT. Every branch passes the same constructor arguments,
        // none of them an ad count.
        BaseAggrFeed baseFeed = null;
        switch (adType) {
            case GDT:
                baseFeed = new GDTAggrFeed(activity, placeId, loadListener, customFeedListener, width, height);
                break;
            case CSJ:
                baseFeed = new TTAggrFeed(activity, placeId, loadListener, customFeedListener, width, height);
                break;
            case BD:
                baseFeed = new BdAggrFeed(activity, placeId, loadListener, customFeedListener, width, height);
                break;
            case MOBIUS:
                baseFeed = new MobiusAggrFeed(activity, placeId, loadListener, customFeedListener, width, height);
                break;
            case KS:
                baseFeed = new KsAggrFeed(activity, placeId, loadListener, customFeedListener, width, height);
                break;
            case SM:
                baseFeed = new SmAggrFeed(activity, placeId, loadListener, customFeedListener, width, height);
                break;
            case MG:
                baseFeed = new MgAggrFeed(activity, placeId, loadListener, customFeedListener, width, height);
                break;
            default:
                break;
        }

        return baseFeed;
    }

    /**
     * feedData must come from a batch this same loader produced, since subclasses read the
     * platform object stored in it; GDTAggrFeed casts getClazz() to its own ad type.
     */
    public abstract void bindView(AggrFeedData feedData, ViewGroup nxAdContainer, View nxAdView, ViewGroup nxAdMediaView, List<View> clickViews);

    /**
     * 设置加载广告数
     *
     * @param adCount int
     */
    public void setAdCount(int adCount) {
        // Stays zero until set; AggrFeed calls this between the factory call and load().
        this.adCount = adCount;
    }
}
