/*
 * Adapts TTAdSdk native feed ads to the aggregate feed adapter contract. The constructor creates
 * one TTAdNative from the Activity. load() sends an AdSlot for placeId and adCount, and the result
 * arrives in onFeedAdLoad or onError. onFeedAdLoad copies the title, description, source and image
 * URLs of each TTFeedAd into a FeedData, maps the image mode to an ad type and keeps the TTFeedAd
 * as its clazz. bindView later registers that TTFeedAd for interaction so that click and show
 * callbacks reach feedListener.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.feed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.NxFeedAd;
import cn.net.dalralor.adsdk.library.utils.LogUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * 头条信息流对象
 */

public class TTAggrFeed extends BaseAggrFeed implements TTAdNative.FeedAdListener, TTNativeAd.AdInteractionListener {

    public TTAdNative ttAdNative;

    public TTAggrFeed(Activity activity, String placeId, IAggrFeedLoadListener listener, IAggrFeedListener feedListener, float width, float height) {
        super(activity, placeId, listener, feedListener, width, height);
        // The native loader is made once per instance from the Activity passed here, not from the
        // weak reference.
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    @Override
    public void bindView(AggrFeedData data, ViewGroup parent, View render, ViewGroup clickView, List<View> clickViews) {
        parent.removeAllViews();
        // parent is cleared first so that only this render view remains in it.
        parent.addView(render);
        ((TTFeedAd) data.getFeedData().getClazz()).registerViewForInteraction(parent, clickViews, clickViews, this);
    }

    @Override
    public void load() {
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
        } else {
            // The image size is fixed at 640×320 whatever the width and height fields hold; those
            // fields are not used in this request.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(placeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(640, 320)
                    .setAdCount(adCount)
                    .build();
            // The outcome comes back asynchronously to onFeedAdLoad on success or to onError on
            // failure.
            ttAdNative.loadFeedAd(adSlot, this);
        }
    }

    @Override
    public void onAdClicked(View view, TTNativeAd ttNativeAd) {
        feedListener.onAdClicked();
    }

    @Override
    public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
        // A creative click and a plain click are both reported as the same single onAdClicked.
        feedListener.onAdClicked();
    }

    @Override
    public void onAdShow(TTNativeAd ttNativeAd) {
        feedListener.onAdShow();
    }

    @Override
    public void onError(int i, String s) {
        // The code and message are only logged. The load listener gets ERROR_LOAD_ERR, which is
        // kept apart from the ERROR_NOAD sent for an empty list.
        LogUtils.e("NxAdSDK", "tt native feed load error " + i + " " + s);
        loadListener._onAdNotLoaded(AdError.ERROR_LOAD_ERR);
    }

    @Override
    public void onFeedAdLoad(List<TTFeedAd> list) {
        if (list == null || list.size() == 0) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOAD);
        } else {
            List<AggrFeedData> feeds = new ArrayList<>();
            for (TTFeedAd item : list) {
                List<String> imageUrlList = new ArrayList<>();
                // A null image list yields an empty URL list rather than a null one.
                if (item.getImageList() != null) {
                    for (TTImage image : item.getImageList()) {
                        imageUrlList.add(image.getImageUrl());
                    }
                }
                FeedData feedData = new FeedData(item.getTitle(), item.getDescription(), item.getSource(), imageUrlList);
                // 2: small image, 3: large image, 4: group image, 5: video
                switch (item.getImageMode()) {
                    case 2:
                        feedData.setType(NxFeedAd.AdType.IMAGE_SINGLE_SMALL);
                        break;
                    case 3:
                        feedData.setType(NxFeedAd.AdType.IMAGE_SINGLE_LARGE);
                        break;
                    case 4:
                        feedData.setType(NxFeedAd.AdType.IMAGE_THREE_SMALL);
                        break;
                    case 5:
                        feedData.setType(NxFeedAd.AdType.VIDEO);
                        break;
                    // Any other image mode leaves the type unset.
                    default:
                        break;
                }
                // The TTFeedAd itself is stored so that bindView can cast getClazz back to it.
                feedData.setClazz(item);
                feeds.add(new AggrFeedData(feedData));
            }
            loadListener._onAdLoaded(feeds);
        }
    }

    /**
     * This is a no-op; showing happens through bindView.
     */
    @Override
    public void show() {
    }

}
