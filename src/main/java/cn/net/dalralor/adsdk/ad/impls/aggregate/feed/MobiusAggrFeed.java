/*
 * Adapts the Mobius feed SDK (NxAdFeed) to the aggregate feed adapter contract. load() builds an
 * NxAdFeed request from placeId, the size and adCount, with this object as the result listener.
 * onAdLoaded turns each NxAdResponse into an AggrFeedData, keeps the response as its clazz, and
 * hands the batch to loadListener. bindView later adds the rendered view and binds that stored
 * response, so clicks, exposures and errors reach feedListener. The Activity is held weakly, and
 * both load and bindView stop early when it is gone or finishing.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.feed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.NxFeedAd;
import cn.net.dalralor.mobius.ad.NxAdFeed;
import cn.net.dalralor.mobius.ad.NxAdFeedEventListener;
import cn.net.dalralor.mobius.ad.NxAdFeedListener;
import cn.net.dalralor.mobius.ad.NxAdResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 自有信息流对象
 */

public class MobiusAggrFeed extends BaseAggrFeed implements NxAdFeedListener, NxAdFeedEventListener {

    public MobiusAggrFeed(Activity activity, String placeId, IAggrFeedLoadListener listener, IAggrFeedListener feedListener, float width, float height) {
        super(activity, placeId, listener, feedListener, width, height);
    }

    @Override
    public void bindView(AggrFeedData data, ViewGroup parent, View render, ViewGroup clickView, List<View> clickViews) {
        // The Activity is read again from the weak reference. If it has been collected or is
        // finishing, the failure is reported as a render error and nothing is bound.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            feedListener.onError(AdError.ERROR_RENDER_ERR);
        } else {
            // The render view is added before binding so that it is already inside parent.
            // Existing children of parent are kept.
            parent.addView(render);
            // getClazz returns the NxAdResponse stored in onAdLoaded, so data must come from this
            // adapter for the cast to hold.
            NxAdFeed.bindView(activityRef.get(), parent, (NxAdResponse) data.getFeedData().getClazz(), this);
        }
    }

    @Override
    public void load() {
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
        } else {
            new NxAdFeed.Builder()
                    .slotId(placeId)
                    .width((int) width)
                    .height((int) height)
                    .adCount(adCount)
                    .listener(this)
                    .build().loadAd(activityRef.get());
        }
    }

    @Override
    public void onAdClicked() {
        feedListener.onAdClicked();
    }

    @Override
    public void onAdError(int i, String s) {
        // The SDK's code and message are dropped, and every event error is reported to the display
        // listener as ERROR_RENDER_ERR.
        feedListener.onError(AdError.ERROR_RENDER_ERR);
    }

    @Override
    public void onAdExposure() {
        feedListener.onAdShow();
    }

    @Override
    public void onAdLoaded(List<NxAdResponse> list) {
        if (list == null || list.size() == 0) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOAD);
        } else {
            List<AggrFeedData> feeds = new ArrayList<>();
            for (NxAdResponse item : list) {
                FeedData feedData = new FeedData(item.getTitle(), item.getDesc(), item.getSource(), item.getImages());
                // The type is chosen by image count. Three or more images give IMAGE_THREE_SMALL,
                // and one or two give IMAGE_SINGLE_LARGE (for example, 2 images give single
                // large). With zero images setType is never called.
                if (item.getImages().size() >= 3) {
                    feedData.setType(NxFeedAd.AdType.IMAGE_THREE_SMALL);
                } else if (item.getImages().size() >= 1){
                    feedData.setType(NxFeedAd.AdType.IMAGE_SINGLE_LARGE);
                }
                feedData.setClazz(item);
                feeds.add(new AggrFeedData(feedData));
            }
            loadListener._onAdLoaded(feeds);
        }
    }

    @Override
    public void onNoAd(int i, String s) {
        loadListener._onAdNotLoaded(AdError.ERROR_NOAD);
    }

    /**
     * This is a no-op, because display happens through bindView.
     */
    @Override
    public void show() {
    }

}
