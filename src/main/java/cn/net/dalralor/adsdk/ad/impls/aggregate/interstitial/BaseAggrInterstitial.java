/*
 * Base for per-source interstitial adapters. It holds the activity weakly, along with the
 * placement id, the size and two listeners: loadListener for the load outcome and
 * interstitialListener for display events. getAggrInterstitial maps an AdSourceType to the
 * matching subclass, passes every argument through unchanged, and returns null for any type
 * without a case. Subclasses supply load and show from IBaseAggrAd, plus destroy.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.interstitial;

import android.app.Activity;

import cn.net.mobius.sm.adapter.interstitial.SmAggrInterstitial;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IBaseAggrAd;
import cn.net.dalralor.adsdk.am.adapter.interstitial.AmAggrInterstitial;
import cn.net.dalralor.adsdk.baidu.adapter.interstitial.BdAggrInterstitial;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;

public abstract class BaseAggrInterstitial implements IBaseAggrAd {

    public IAggrLoadListener loadListener;
    /**
     * get() may return null once the activity is collected, so subclasses must check it before
     * use.
     */
    public WeakReference<Activity> activityRef;
    public String placeId;
    public IAggrInterstitialListener interstitialListener;
    public float width;
    public float height;

    public BaseAggrInterstitial(Activity activity, String placeId, IAggrLoadListener loadListener,
                                IAggrInterstitialListener interstitialListener, float width, float height) {
        this.activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.loadListener = loadListener;
        this.interstitialListener = interstitialListener;
        this.width = width;
        this.height = height;
    }

    /**
     * AggrInterstitial calls this on the previous adapter whenever a new request replaces it.
     */
    public abstract void destroy();

    public static BaseAggrInterstitial getAggrInterstitial(AdSourceType sourceType, Activity activity,
                                                           String placeId, IAggrLoadListener loadListener,
                                                           IAggrInterstitialListener interstitialListener, float width, float height) {
        BaseAggrInterstitial aggrInterstitial;
        // Switching on a null sourceType throws NullPointerException, so AggrInterstitial checks
        // for null before it calls this method.
        switch (sourceType) {
            case GDT:
                aggrInterstitial = new GDTAggrInterstitial(activity, placeId,
                        loadListener, interstitialListener, width, height);
                break;
            case BD:
                aggrInterstitial = new BdAggrInterstitial(activity, placeId,
                        loadListener, interstitialListener, width, height);
                break;
            case CSJ:
                aggrInterstitial = new TTAggrInterstitial(activity, placeId,
                        loadListener, interstitialListener, width, height);
                break;
            case AM:
                aggrInterstitial = new AmAggrInterstitial(activity, placeId,
                        loadListener, interstitialListener, width, height);
                break;
            case SM:
                aggrInterstitial = new SmAggrInterstitial(activity, placeId,
                        loadListener, interstitialListener, width, height);
                break;
            // Any other AdSourceType value yields null, which AggrInterstitial reports as
            // ERROR_SOURCE_UNSUPPORT.
            default:
                aggrInterstitial = null;

        }
        return aggrInterstitial;
    }
}
