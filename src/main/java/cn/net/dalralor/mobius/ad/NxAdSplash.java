/*
 * Loads a single splash ad under a deadline and shows it in a container. loadAd marks the request
 * as pending, starts a Timer and starts the inherited load. Whichever finishes first, the load
 * listener or the timer task, wins through the synchronized finishRequest, and the other is
 * ignored. Listener callbacks are wrapped in Runnables and passed to c.a_2.a.a rather than called
 * directly. A successful load stores the ads in adData, and showAd later passes the first one to
 * the f view built in the constructor; instances come only from Builder.build(), since the
 * constructor is private.
 */
package cn.net.dalralor.mobius.ad;

import a.a.a.a.a.b.c;
import a.a.a.a.a.b.d.a_2;
import a.a.a.a.a.b.d.f.b;
import a.a.a.a.a.c.f;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NxAdSplash extends a_2 {
    public Timer timer;
    public NxAdSplashListener mNxAdSplashListener;
    public f mSplashView;
    /**
     * Goes from NX_NONE to NX_REQUESTING in loadAd, then to NX_REQUEST_RETURN or NX_TIMEOUT in
     * finishRequest. Once either final state is set, finishRequest leaves it alone until the next
     * loadAd.
     */
    public int requestStatus = NX_NONE;
    public List<NxAdResponse> adData;
    private static final int NX_NONE = 0;
    private static final int NX_REQUESTING = 1;
    private static final int NX_REQUEST_RETURN = 2;
    private static final int NX_TIMEOUT = 3;
    public int timeout;
    public b mNxAdLoadListener = new b() {
        @Override
        public void onAdLoaded(List<NxAdResponse> list) {
            // A result that arrives after the timeout is dropped, so the app does not get both
            // onTimeout and a load callback for the same request.
            int status = finishRequest(NX_REQUEST_RETURN);
            if (status == NX_TIMEOUT) {
                return;
            }
            // A list whose first entry is null counts as no ad, since showAd reads only element 0.
            if (list == null || list.size() == 0 || null == list.get(0)) {
                if (null != mNxAdSplashListener) {
                    c.a_2.a.a(new Runnable() {
                        @Override
                        public void run() {
                            mNxAdSplashListener.onNoAd(1006, "未请求到广告");
                        }
                    });
                }
            } else {
                // Kept for showAd; the ad is not shown until the app calls it.
                adData = list;
                c.a_2.a.a(new Runnable() {
                    @Override
                    public void run() {
                        mNxAdSplashListener.onAdLoaded();
                    }
                });
            }
        }

        @Override
        public void onNoAd(final int errorCode, final String errorMsg) {
            if (finishRequest(NX_REQUEST_RETURN) == NX_TIMEOUT) {
                return;
            }
            if (null != mNxAdSplashListener) {
                c.a_2.a.a(new Runnable() {
                    @Override
                    public void run() {
                        mNxAdSplashListener.onNoAd(errorCode, errorMsg);
                    }
                });
            }
        }
    };

    /**
     * 定时器触发,则认为超时
     * 已返回或已超时时返回当前状态,否则记录新状态并返回NX_NONE
     */
    private synchronized int finishRequest(int flag) {
        if (requestStatus == NX_REQUEST_RETURN || requestStatus == NX_TIMEOUT) {
            return requestStatus;
        }
        // onTimeout is posted here, inside the lock, so it goes out at most once per load and only
        // if no result came first.
        if (flag == NX_TIMEOUT) {
            c.a_2.a.a(new Runnable() {
                @Override
                public void run() {
                    mNxAdSplashListener.onTimeout();
                }
            });
        }
        requestStatus = flag;
        return NX_NONE;
    }

    private NxAdSplash(Context context, ViewGroup container, NxAdSplashListener nxAdSplashListener, int timeout, View skipView) {
        this.mNxAdSplashListener = nxAdSplashListener;
        this.timeout = timeout;
        this.timer = new Timer();
        setAdListener(mNxAdLoadListener);
        mSplashView = new f(context, container, nxAdSplashListener, skipView);
    }

    @Override
    public a.a.a.a.a.a.a.c getSlotParams() {
        return a.a.a.a.a.b.d.c.a(slotId,
                width,
                height,
                3);
    }

    @Override
    public void loadAd(Context context) {
        // A call while a request is still pending is ignored, so one request cannot start two
        // timers; after a result or a timeout, a new call starts a fresh round.
        if (requestStatus != NX_REQUESTING) {
            requestStatus = NX_REQUESTING;
            startTimeoutMonitor();
            super.loadAd(context);
        }
    }

    /**
     * The delay is in milliseconds as Timer.schedule takes it; Timer.schedule rejects a negative
     * value, and 0 makes the timeout fire at once. Each load gets a new timer, because a previous
     * load's timeout task cancels its timer (and a timer still holding that task would fire it).
     */
    private void startTimeoutMonitor() {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's thread, which is why finishRequest is synchronized
                // against the load callbacks.
                finishRequest(NX_TIMEOUT);
                timer.cancel();
            }
        }, timeout);
    }

    public void showAd() {
        // Needs a prior successful load, because adData is null until onAdLoaded stores a
        // non-empty list.
        mSplashView.a(adData.get(0));
    }

    public static class Builder {
        public String slotId;
        public int width;
        public int height;
        public Context context;
        public ViewGroup adContainer;
        public NxAdSplashListener nxAdSplashListener;
        public View skipView;
        /**
         * If left unset it stays 0, and startTimeoutMonitor passes it straight to Timer.schedule.
         */
        public int timeout;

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

        public Builder adContainer(ViewGroup adContainer) {
            this.adContainer = adContainer;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(NxAdSplashListener nxAdSplashListener) {
            this.nxAdSplashListener = nxAdSplashListener;
            return this;
        }

        public Builder skipView(View skipView) {
            this.skipView = skipView;
            return this;
        }

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public NxAdSplash build() {
            NxAdSplash nxAdSplash = new NxAdSplash(context, adContainer, nxAdSplashListener, timeout, skipView);
            nxAdSplash.setSlotId(slotId);
            nxAdSplash.setWidth(width);
            nxAdSplash.setHeight(height);
            return nxAdSplash;
        }
    }
}
