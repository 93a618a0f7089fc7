/*
 * Stores the inputs that every rewarded video adapter shares and chooses, by AdSourceType, which
 * adapter class to construct. Subclasses use the Activity, place id, orientation and volume flag
 * when they load and show. They report load outcomes through loadListener and playback events
 * through rewardVideoListener, which lets the sequence's load handling stay apart from the
 * caller's playback callbacks. The constructor does no work beyond storing these values.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.video.reward;

import android.app.Activity;

import cn.net.mobius.sm.adapter.reward.SmAggrRewardVideo;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IBaseAggrAd;
import cn.net.dalralor.adsdk.am.adapter.reward.AmAggrRewardVideo;
import cn.net.dalralor.adsdk.baidu.adapter.reward.BdAggrRewardVideo;
import cn.net.dalralor.adsdk.ks.adapter.reward.KsAggrRewardVideo;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;

/**
 * Abstract: each source provides load and show through IBaseAggrAd.
 */
public abstract class BaseAggrRewardVideo implements IBaseAggrAd {
    /**
     * Weak, so subclasses must check get() for null before building or showing an ad.
     */
    public WeakReference<Activity> activityRef;
    public String placeId;
    public int orientation;
    public boolean volumeOn;

    public IAggrRewardVideoListener rewardVideoListener;
    public IAggrLoadListener loadListener;

    public BaseAggrRewardVideo(Activity activity, String placeId, int orientation,
                                       boolean volumeOn, IAggrRewardVideoListener rewardVideoListener,
                                       IAggrLoadListener loadListener) {
        this.activityRef = new WeakReference<>(activity);
        this.placeId = placeId;
        this.orientation = orientation;
        this.volumeOn = volumeOn;
        this.rewardVideoListener = rewardVideoListener;
        this.loadListener = loadListener;
    }

    /**
     * Maps six types, CSJ, GDT, KS, BD, AM and SM, to their adapters, each built from the same
     * arguments. For example, GDT yields a GDTAggrRewardVideo. Any type without a case leaves the
     * result null, which the caller turns into an unsupported-source error. A null sourceType
     * would throw at the switch, so the caller rejects it first.
     */
    public static BaseAggrRewardVideo getAggrRewardVideo(AdSourceType sourceType,
                                                         Activity activity, String placeId, int orientation, boolean volumeOn,
                                                         IAggrRewardVideoListener rewardVideoListener, IAggrLoadListener loadListener) {
        // Stays null when the switch matches no case.
        BaseAggrRewardVideo baseRewardVideo = null;
        switch (sourceType) {
            case CSJ:
                baseRewardVideo = new TTAggrRewardVideo(activity, placeId, orientation,
                        volumeOn, rewardVideoListener, loadListener);
                break;
            case GDT:
                baseRewardVideo = new GDTAggrRewardVideo(activity, placeId,
                        orientation,
                        volumeOn, rewardVideoListener, loadListener);
                break;
            case KS:
                baseRewardVideo = new KsAggrRewardVideo(activity, placeId,
                        orientation,
                        volumeOn, rewardVideoListener, loadListener);
                break;
            case BD:
                baseRewardVideo = new BdAggrRewardVideo(activity, placeId,
                        orientation,
                        volumeOn, rewardVideoListener, loadListener);
                break;
            case AM:
                baseRewardVideo= new AmAggrRewardVideo(activity, placeId,
                        orientation,
                        volumeOn, rewardVideoListener, loadListener);
                break;
            case SM:
                baseRewardVideo = new SmAggrRewardVideo(activity,placeId,
                        orientation,volumeOn,rewardVideoListener,loadListener);
                break;

        }
        return baseRewardVideo;
    }

}
