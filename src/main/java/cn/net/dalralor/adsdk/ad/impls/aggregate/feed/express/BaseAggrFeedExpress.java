/*
 * Base class for express feed adapters. It holds the Activity weakly, together with placeId, the
 * pixel size, adCount and two listeners: loadListener gets the load outcome and
 * feedExpressListener gets display events. The static factory maps an AdSourceType to a new
 * adapter and returns null for types it does not map, which AggrFeedExpress treats as unsupported.
 * Callers set adCount through setAdCount before calling load().
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.feed.express;

import android.app.Activity;

import cn.net.mobius.mg.adapter.feed.express.MgAggrFeedExpress;
import cn.net.dalralor.adsdk.am.adapter.feed.AmAggrFeedExpress;
import cn.net.dalralor.adsdk.baidu.adapter.feed.express.BdAggrFeedExpress;
import cn.net.dalralor.adsdk.ks.adapter.feed.express.KsAggrFeedExpress;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;

/**
 * 信息流父类
 */
public abstract class BaseAggrFeedExpress {
    public WeakReference<Activity> activityRef;
    public IAggrFeedExpressListener feedExpressListener;
    public IAggrFeedExpressLoadListener loadListener;
    public String placeId;
    public float width;
    public float height;
    /**
     * This stays 0 until setAdCount is called.
     */
    public int adCount;

    public BaseAggrFeedExpress(Activity activity, String placeId, IAggrFeedExpressLoadListener loadListener, IAggrFeedExpressListener feedExpressListener, float width, float height) {
        activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.loadListener = loadListener;
        this.feedExpressListener = feedExpressListener;
        this.width = width;
        this.height = height;
    }

    /**
     * Each call builds a new adapter, so no adapter is shared between requests.
     */
    public static BaseAggrFeedExpress getAggrFeedExpress(AdSourceType type, Activity activity, String placeId,
                                                         IAggrFeedExpressLoadListener loadListener, IAggrFeedExpressListener feedExpressListener,
                                                         float width, float height) {
        switch (type) {
            case KS:
                return new KsAggrFeedExpress(activity, placeId, loadListener, feedExpressListener, width, height);
            case CSJ:
                return new TTAggrFeedExpress(activity, placeId, loadListener, feedExpressListener, width, height);
            case GDT:
                return new GDTAggrFeedExpress(activity, placeId, loadListener, feedExpressListener, width, height);
            case BD:
                return new BdAggrFeedExpress(activity, placeId, loadListener, feedExpressListener, width, height);
            case AM:
                return new AmAggrFeedExpress(activity, placeId, loadListener, feedExpressListener, width, height);
            case MG:
                return new MgAggrFeedExpress(activity, placeId, loadListener, feedExpressListener, width, height);
            default:
                return null;
        }
    }

    /**
     * Implementations report their result through loadListener, either _onAdLoaded with the batch
     * or _onAdNotLoaded with an error.
     */
    public abstract void load();

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

}
