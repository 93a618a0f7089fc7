/*
 * Loads a batch of native feed ads by firing adCount separate loads through the inherited loadAd
 * and then gathering the results. Each load ends in onAdLoaded or onNoAd on the listener that the
 * constructor sets. Both routes reach onResponse, which adds any ads to a shared queue and bumps
 * an atomic counter. When the counter reaches adCount, the feed listener gets either one list of
 * every ad gathered or a single no-ad callback. The Builder sets slot, size, listener and count
 * before loadAd, and bindView passes one result, with a container and an event listener, on to e.
 */
package cn.net.dalralor.mobius.ad;

import a.a.a.a.a.a.a.c;
import a.a.a.a.a.b.d.a_2;
import a.a.a.a.a.b.d.f.b;
import a.a.a.a.a.c.e;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class NxAdFeed extends a_2 {
    public NxAdFeedListener feedListener;
    public int adCount;
    /**
     * Shared by every load in a round and copied out only when the last one reports; it keeps its
     * ads until the next loadAd clears it.
     */
    public ConcurrentLinkedQueue<NxAdResponse> adDataList;
    /**
     * Counts the responses in the current round, hits and misses alike; because the increment is
     * atomic, two callbacks finishing together cannot both see, or both miss, the final count.
     */
    public AtomicInteger requestReturned;

    public NxAdFeed(NxAdFeedListener listener) {
        this.feedListener = listener;
        this.requestReturned = new AtomicInteger(0);
        this.adDataList = new ConcurrentLinkedQueue<>();
        setLoadListener();
    }

    private void setLoadListener() {
        setAdListener(new b() {
            @Override
            public void onNoAd(int code, String msg) {
                a.a.a.a.b.c.b.a(2, "NxAd", new Object[]{"获取自渲染信息流广告失败 " + code + " " + msg});
                // A failure still counts as one returned request, so the round can complete.
                NxAdFeed.this.onResponse(null);
            }

            @Override
            public void onAdLoaded(List<NxAdResponse> list) {
                if (list == null || list.size() == 0) {
                    // An empty success goes through onNoAd so it is counted the same way as a
                    // failure.
                    onNoAd(1006, "未请求到广告");
                } else {
                    NxAdFeed.this.onResponse(list);
                }
            }
        });
    }

    @Override
    public c getSlotParams() {
        return a.a.a.a.a.b.d.c.a(slotId, width, height, 2);
    }

    public void onResponse(List<NxAdResponse> list) {
        if (list != null && list.size() > 0) {
            adDataList.addAll(list);
        }
        // This fires only on the response that brings the count exactly to adCount. For example,
        // adCount 3 with two empty responses and one response of 2 ads gives the listener a single
        // list of 2.
        if (requestReturned.addAndGet(1) == adCount) {
            if (feedListener != null) {
                if (adDataList.size() == 0) {
                    feedListener.onNoAd(1006, "未请求到广告");
                } else {
                    ArrayList<NxAdResponse> data = new ArrayList<>();
                    data.addAll(adDataList);
                    feedListener.onAdLoaded(data);
                }
            }
        }
    }

    @Override
    public void loadAd(Context context) {
        // The counter and the queue are reset for each load so a new round starts from zero.
        requestReturned.set(0);
        adDataList.clear();
        // With adCount 0 the loop makes no request, and no listener call follows.
        for (int i = 0; i < adCount; i++) {
            super.loadAd(context);
        }
    }

    public void setAdCount(int count) {
        adCount = count;
    }

    public static void bindView(Context context, ViewGroup container, NxAdResponse adData, NxAdFeedEventListener eventListener) {
        new e(context, container, eventListener).a(adData);
    }

    public static class Builder {
        public String slotId;
        public int width;
        public int height;
        public NxAdFeedListener nxAdFeedListener;
        public int adCount = 1;

        public Builder slotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder listener(NxAdFeedListener nxAdFeedListener) {
            this.nxAdFeedListener = nxAdFeedListener;
            return this;
        }

        public Builder adCount(int count) {
            this.adCount = count;
            return this;
        }

        public NxAdFeed build() {
            NxAdFeed nxAdFeed = new NxAdFeed(nxAdFeedListener);
            nxAdFeed.setSlotId(slotId);
            nxAdFeed.setWidth(width);
            nxAdFeed.setHeight(height);
            nxAdFeed.setAdCount(adCount);
            return nxAdFeed;
        }
    }
}
