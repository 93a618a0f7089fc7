/*
 * Base for the per-source splash adapters, holding what every adapter needs: the activity
 * (weakly), the container, slot id, timeout, optional skip view and two listeners. adListener
 * receives load outcomes and splashListener receives display events, clicks, closes and errors.
 * AggrSplash gets an adapter from getAggrSplash, then calls its load(), and later show().
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.net.mobius.mg.adapter.splash.MgAggrSplash;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IBaseAggrAd;
import cn.net.dalralor.adsdk.baidu.adapter.splash.BdAggrSplash;
import cn.net.dalralor.adsdk.ks.adapter.splash.KsAggrSplash;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;

/**
 * 聚合开屏广告
 */
public abstract class BaseAggrSplash implements IBaseAggrAd {

    public WeakReference<Activity> activityRef;
    public ViewGroup adContainer;
    /**
     * Gets only _onAdLoaded and _onAdNotLoaded from the subclasses, which report the load result
     * back to the request sequence.
     */
    public IAggrLoadListener adListener;
    public String placeId;
    public IAggrSplashListener splashListener;
    /**
     * For GDT with a skip view, AggrSplash passes its countdown length here instead of the
     * configured timeout.
     */
    public int timeout;
    public View skipView;

    public BaseAggrSplash(Activity activity, ViewGroup adContainer, String placeId, IAggrLoadListener adListener, IAggrSplashListener splashListener, int timeout, View skipView) {
        this.activityRef = new WeakReference<>(activity);
        this.adContainer = adContainer;
        this.placeId = placeId;
        this.adListener = adListener;
        this.splashListener = splashListener;
        this.timeout = timeout;
        this.skipView = skipView;
    }

    /**
     * 获取聚合开屏广告类，不支持的广告源返回null
     */
    public static BaseAggrSplash getAggrSplash(AdSourceType sourceType, Activity activity, ViewGroup adContainer, String placeId, IAggrLoadListener adListener, IAggrSplashListener splashListener, int timeout, View skipView) {
        // The caller has already rejected a null sourceType, which this switch would otherwise
        // throw on; enum values without a case fall through to null.
        switch (sourceType) {
            case CSJ:
                return new TTAggrSplash(activity, adContainer, placeId, adListener, splashListener, timeout, skipView);
            case GDT:
                return new GDTAggrSplash(activity, adContainer, placeId, adListener, splashListener, timeout, skipView);
            case MOBIUS:
                return new MobiusAggrSplash(activity, adContainer, placeId, adListener, splashListener, timeout, skipView);
            case KS:
                return new KsAggrSplash(activity, adContainer, placeId, adListener, splashListener, timeout, skipView);
            case BD:
                return new BdAggrSplash(activity, adContainer, placeId, adListener, splashListener, timeout, skipView);
            case MG:
                return new MgAggrSplash(activity, adContainer, placeId, adListener, splashListener, timeout, skipView);
        }
        return null;
    }
}
