/*
 * Holds the state shared by the per-source banner adapters and provides a factory for them.
 * getAggrBanner maps an AdSourceType to one of five concrete subclasses and hands each the same
 * arguments. A type with no case leaves the result null, which AggrBanner.request treats as an
 * unsupported source. Subclasses read the fields set here in load and show. They report the load
 * outcome to loadListener and later display events to bannerListener.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.banner;

import android.app.Activity;
import android.view.ViewGroup;

import cn.net.mobius.sm.adapter.banner.SmAggrBanner;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IBaseAggrAd;
import cn.net.dalralor.adsdk.am.adapter.banner.AmAggrBanner;
import cn.net.dalralor.adsdk.baidu.adapter.banner.BdAggrBanner;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;

public abstract class  BaseAggrBanner  implements IBaseAggrAd {

    /**
     * Weak so an adapter never keeps the Activity alive. Subclasses check it before loading.
     */
    public WeakReference<Activity> activityRef;

    public ViewGroup adContainer;

    /**
     * Receives events after the ad is loaded: show, click, close and render errors.
     */
    public IAggrBannerListener bannerListener;

    /**
     * Receives the load result: _onAdLoaded or _onAdNotLoaded.
     */
    public IAggrLoadListener loadListener;

    public float width;

    public float height;

    public String placeId;

    /**
     * Stored as given; each subclass picks the unit and range. GDTAggrBanner divides it by 1000
     * and clamps the result, while TTAggrBanner uses it directly.
     */
    public int autoRefreshInterval;


    public BaseAggrBanner(Activity activity, String placeId, ViewGroup adContainer, IAggrBannerListener bannerListener, IAggrLoadListener loadListener,int autoRefreshInterval, float width, float height) {
        this.activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.adContainer = adContainer;
        this.bannerListener = bannerListener;
        this.loadListener = loadListener;
        this.autoRefreshInterval = autoRefreshInterval;
        this.width = width;
        this.height = height;
    }

    public static BaseAggrBanner getAggrBanner(AdSourceType sourceType, Activity activity, String placeId, ViewGroup adContainer, IAggrBannerListener bannerListener, IAggrLoadListener loadListener,int autoRefreshInterval, float width, float height) {
        BaseAggrBanner aggrBanner = null;
        // Switching on a null sourceType would throw, which is why AggrBanner.request checks for
        // null before calling this.
        switch (sourceType) {
            case CSJ:
                aggrBanner = new TTAggrBanner(activity, placeId, adContainer, bannerListener, loadListener,autoRefreshInterval , width, height);
                break;
            case GDT:
                aggrBanner = new GDTAggrBanner(activity, placeId, adContainer, bannerListener, loadListener,autoRefreshInterval, width, height);
                break;
            case BD:
                aggrBanner = new BdAggrBanner(activity, placeId, adContainer, bannerListener, loadListener,autoRefreshInterval, width, height);
                break;
            case AM:
                aggrBanner = new AmAggrBanner(activity, placeId, adContainer, bannerListener, loadListener,autoRefreshInterval, width, height);
                break;
            case SM:
                aggrBanner = new SmAggrBanner(activity, placeId, adContainer, bannerListener, loadListener,autoRefreshInterval, width, height);
                break;
        }
        return aggrBanner;
    }
}
