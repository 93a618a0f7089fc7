/*
 * Holds the inputs shared by the fullscreen video adapters and provides the factory that picks an
 * adapter class for an AdSourceType. The constructor only stores what it is given. Subclasses read
 * the Activity, place id, orientation and volume flag when they load and show. They send load
 * results to loadListener and playback events to fullscreenVideoListener, which keeps the two
 * channels separate for the caller.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.video.fullscreen;

import android.app.Activity;

import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IBaseAggrAd;
import cn.net.dalralor.adsdk.baidu.adapter.fullscreen.BdAggrFullscreenVideo;
import cn.net.dalralor.adsdk.ks.adapter.fullscreen.KsAggrFullscreenVideo;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;

/**
 * Abstract, so each source supplies its own load and show through IBaseAggrAd.
 */
public abstract class BaseAggrFullscreenVideo implements IBaseAggrAd {
    /**
     * Weak, so a subclass must check get() for null before each use.
     */
    public WeakReference<Activity> activityRef;
    public String placeId;
    public int orientation;
    public boolean volumeOn;

    public IAggrFullscreenVideoListener fullscreenVideoListener;
    public IAggrLoadListener loadListener;

    public BaseAggrFullscreenVideo(Activity activity, String placeId,
            int orientation, boolean volumeOn,
            IAggrFullscreenVideoListener fullscreenVideoListener,
            IAggrLoadListener loadListener) {
        this.activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.orientation = orientation;
        this.volumeOn = volumeOn;
        this.fullscreenVideoListener = fullscreenVideoListener;
        this.loadListener = loadListener;
    }

    /**
     * Maps CSJ, GDT, KS and BD to their adapters and passes the same arguments to each. Any other
     * AdSourceType falls through the switch and null comes back, which the caller treats as an
     * unsupported source. For example, AM, which only the reward factory handles, yields null
     * here. A null sourceType would throw at the switch, so callers check it first.
     */
    public static BaseAggrFullscreenVideo getAggrFullscreenVideo(AdSourceType sourceType,
            Activity activity, String placeId, int orientation, boolean volumeOn,
            IAggrFullscreenVideoListener fullscreenVideoListener, IAggrLoadListener loadListener) {
        BaseAggrFullscreenVideo baseAggrFullscreenVideo = null;
        switch (sourceType) {
            case CSJ:
                baseAggrFullscreenVideo = new TTAggrFullscreenVideo(activity, placeId, orientation,
                        volumeOn, fullscreenVideoListener, loadListener);
                break;
            case GDT:
                baseAggrFullscreenVideo = new GDTAggrFullscreenVideo(activity, placeId,
                        orientation,
                        volumeOn, fullscreenVideoListener, loadListener);
                break;
            case KS:
                baseAggrFullscreenVideo = new KsAggrFullscreenVideo(activity, placeId,
                        orientation,
                        volumeOn, fullscreenVideoListener, loadListener);
                break;
            case BD:
                baseAggrFullscreenVideo = new BdAggrFullscreenVideo(activity, placeId,
                        orientation,
                        volumeOn, fullscreenVideoListener, loadListener);
                break;
        }
        return baseAggrFullscreenVideo;
    }

}
