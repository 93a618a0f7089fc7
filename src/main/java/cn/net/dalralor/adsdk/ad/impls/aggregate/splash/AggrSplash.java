/*
 * Runs one splash ad placement across several ad sources. load() polls on a Timer until the SDK
 * config is ready, then starts a SequenceRequest, which hands source configs to request().
 * request() builds the matching BaseAggrSplash adapter and, for a non-GDT source with a skip view,
 * a local countdown. Adapter events come back through the IAggrSplashListener overrides here,
 * which record timing, report with the current adxId and sequence id, and forward to the caller's
 * INxSplashListener. Activity lifecycle callbacks track pause state so a close that arrives while
 * paused is delivered on resume.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.splash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.INxSplashListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IBaseAggrAd;
import cn.net.dalralor.adsdk.MainThreadScheduler;
import cn.net.dalralor.adsdk.AdSdkState;
import cn.net.dalralor.adsdk.AdReporter;
import cn.net.dalralor.adsdk.AdTimingRecorder;
import cn.net.dalralor.adsdk.IAdLoader;
import cn.net.dalralor.adsdk.RequestError;
import cn.net.dalralor.adsdk.SequenceRequest;
import cn.net.dalralor.adsdk.library.utils.AppInfoUtils;
import cn.net.dalralor.adsdk.library.utils.LogUtils;
import cn.net.dalralor.adsdk.models.AdRequestConfigVO;
import cn.net.dalralor.adsdk.models.AdSourceType;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 聚合功能的开屏广告
 */
public class AggrSplash implements IAdLoader, IBaseAggrAd, IAggrSplashListener {

    /**
     * Read anew at each use, so it can be null once the activity is collected; request() treats
     * null or a finishing activity as ERROR_NOACTIVITY.
     */
    public WeakReference<Activity> activityRef;
    public ViewGroup adContainer;
    public BaseAggrSplash baseAggrSplash;
    /**
     * Source id of the adapter that request() built; it stays null until the first adapter exists.
     */
    public String adxId;
    public INxSplashListener customSplashListener;
    public String placeId;
    public AdTimingRecorder timingRecorder;
    public SequenceRequest sequenceRequest;
    /**
     * Holds the request status that the load() poll reads and that request() and onRequestFail end
     * with SUCCESS.
     */
    public SplashManager splashManager = new SplashManager();
    /**
     * Optional caller-supplied skip control, read by request(). For GDT it makes the countdown
     * length the timeout; for other sources it gets a SplashCountDownTimer.
     */
    public View skipView = null;
    public SplashCountDownTimer countDownTimer;
    /**
     * Total countdown length in ms, passed to SplashCountDownTimer as millisInFuture; setSkipView
     * only replaces it with values from 3000 to 5000.
     */
    public int countDownInterval = 4000;
    /**
     * With the two flags below it defers a close: onAdClosed() while paused only sets shouldClose,
     * and onActivityResumed delivers it if alreadyClosed is still false.
     */
    public boolean activityPaused = false;
    public boolean shouldClose = false;
    public boolean alreadyClosed = false;

    public AggrSplash(Activity activity, ViewGroup adContainer, String placeId, INxSplashListener customSplashListener) {
        this.activityRef = new WeakReference<>(activity);
        this.adContainer = adContainer;
        this.placeId = placeId;
        this.customSplashListener = customSplashListener;
        this.timingRecorder = new AdTimingRecorder();
        // Field initializers run before this body, so lifecycleCallbacks is already built here; it
        // stays registered until this activity's onActivityDestroyed.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // Receives this loader so its outcome reaches the IAdLoader overrides below.
        this.sequenceRequest = new SequenceRequest(placeId, this);
    }

    @Override
    public void load() {
        // Off the main thread nothing is scheduled and the caller only gets ERROR_MAIN_THREAD_ERR.
        if (AppInfoUtils.isMainThread()) {
            // The TimerTask runs on the Timer's own thread, not on the main thread.
            Timer timer = new Timer();
            final long begin = System.currentTimeMillis();
            // 每100ms检查一次请求状态，最多3秒
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // begin is captured once before scheduling, so with a 100 ms period this
                    // allows about 30 runs; a status still PENDING at the cut-off means the
                    // request was never started.
                    if (System.currentTimeMillis() - begin >= 3000) {
                        timer.cancel();
                        return;
                    }
                    // PENDING moves to PROCESSING before sequenceRequest.start(), so the request
                    // starts at most once. request() and onRequestFail set SUCCESS, which ends the
                    // poll.
                    switch (splashManager.getRequestStatus()) {
                        case PENDING:
                            if (AdSdkState.getInstance().isConfigReady()) {
                                splashManager.setRequestStatus(SplashManager.ProcessStatus.PROCESSING);
                                AggrSplash.this.sequenceRequest.start();
                            }
                            break;
                        // PROCESSING falls through with no action, so polling continues until
                        // SUCCESS is set or the time limit hits.
                        case SUCCESS:
                            timer.cancel();
                    }
                }
            }, 0, 100);
            // Runs right after scheduling, before the request has started; activityRef.get() may
            // already be null.
            timingRecorder.onLoad(activityRef.get(), placeId);
        } else {
            customSplashListener.onError(AdError.ERROR_MAIN_THREAD_ERR);
        }
    }

    @Override
    public void onAdClicked() {
        timingRecorder.onClick(activityRef.get());
        AdReporter.reportClick(placeId, adxId, sequenceRequest.getSequenceId());
        // Set before the delayed close so that, if the click pauses the activity,
        // onActivityResumed still delivers the close.
        shouldClose = true;
        if (!alreadyClosed && adContainer != null) {
            // Closes about 1000 ms after the click even if the adapter never reports a close; the
            // alreadyClosed check happens only when posting, not when the runnable runs.
            adContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAdClosed();
                }
            }, 1000);
        }
        customSplashListener.onAdClicked();
    }

    @Override
    public void onAdClosed() {
        // The click, resume and adapter paths all lead here; alreadyClosed, set below, is what the
        // click and resume paths check before calling it.
        if (activityPaused) {
            // Activity已暂停，等恢复后再关闭
            shouldClose = true;
        } else {
            alreadyClosed = true;
            customSplashListener.onAdClosed();
        }
    }

    @Override
    public void onAdShow() {
        timingRecorder.onShow(activityRef.get());
        AdReporter.reportShow(placeId, adxId, sequenceRequest.getSequenceId());
        customSplashListener.onAdShow();
    }

    @Override
    public void onAdTick(int time) {
        customSplashListener.onAdTick(time);
    }

    @Override
    public void onError(AdError error) {
        customSplashListener.onError(error);
    }

    @Override
    public void onRequestFail(RequestError error) {
        // SUCCESS here only stops the load() poll. Every RequestError is reported to the caller as
        // ERROR_NOAD.
        splashManager.setRequestStatus(SplashManager.ProcessStatus.SUCCESS);
        customSplashListener.onError(AdError.ERROR_NOAD);
    }

    @Override
    public void onRequestSuccess() {
        AdReporter.reportSuccess(placeId, adxId, sequenceRequest.getSequenceId());
        customSplashListener.onAdLoaded();
    }

    @Override
    public void request(AdRequestConfigVO vo, IAggrLoadListener listener) {
        // Set first so the load() poll stops even when one of the early returns below is taken.
        splashManager.setRequestStatus(SplashManager.ProcessStatus.SUCCESS);
        LogUtils.i("NxAdSDK", "测试线程:" + Thread.currentThread().getName());
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            listener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }
        AdSourceType sourceType = AdSourceType.getType(vo.getSource());
        if (sourceType == null) {
            listener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
            return;
        }
        int timeout;
        // Example: with setSkipView(view, 5000) and source GDT, the adapter gets 5000 instead of
        // vo.getTimeout(), and no local countdown is created.
        if (sourceType == AdSourceType.GDT && skipView != null) {
            // 广点通使用内置的倒计时
            timeout = countDownInterval;
        } else {
            timeout = vo.getTimeout();
        }
        // Returns null for an enum value the factory doesn't map, which is handled as
        // ERROR_SOURCE_UNSUPPORT below.
        baseAggrSplash = BaseAggrSplash.getAggrSplash(sourceType,
                activityRef.get(),
                adContainer,
                vo.getPlaceId(),
                listener,
                this,
                timeout,
                skipView);
        if (baseAggrSplash != null) {
            // adxId is recorded only once an adapter exists, so the AdReporter calls here and in later
            // callbacks carry this source.
            adxId = vo.getSource();
            AdReporter.reportRequest(placeId, adxId, sequenceRequest.getSequenceId());
            baseAggrSplash.load();
            // The timer is only built here; show() starts it, so ticks begin when the ad is
            // displayed, not when it loads.
            if (skipView != null && sourceType != AdSourceType.GDT) {
                countDownTimer = new SplashCountDownTimer(countDownInterval, 1000);
                skipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // onAdSkip is reported first; cancel() then stops ticking and reports
                        // onAdClosed. Once the countdown has ended the tap does nothing.
                        if (countDownTimer.status == 2) return;
                        customSplashListener.onAdSkip();
                        countDownTimer.cancel();
                    }
                });
            }
        } else {
            listener._onAdNotLoaded(AdError.ERROR_SOURCE_UNSUPPORT);
        }
    }

    public void setSkipView(View skipView) {
        this.skipView = skipView;
    }

    /**
     * Must come before request(), which reads skipView. An interval such as 6000 is ignored and
     * the previous value, 4000 by default, stays.
     */
    public void setSkipView(View skipView, int countDownInterval) {
        this.skipView = skipView;
        if (countDownInterval >= 3000 && countDownInterval <= 5000) {
            this.countDownInterval = countDownInterval;
        }
    }

    @Override
    public void show() {
        // Before request() has built an adapter this shows nothing. A second call doesn't restart
        // the countdown, because start() only acts from status 0.
        if (baseAggrSplash != null) {
            baseAggrSplash.show();
        }
        // 自定义跳过按钮的倒计时在展示时开始
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    //region 实现Activity生命周期回调
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        //region 不需要实现的生命周期回调
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
        //endregion

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The callbacks are application-wide, so only events for the owning activity count;
            // the others are ignored.
            if (activityRef.get() == activity) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // A close deferred while paused (shouldClose) completes here, unless it was reported.
            if (activityRef.get() == activity) {
                // Clearing the flag first lets the onAdClosed() call below report the close
                // instead of deferring it again.
                activityPaused = false;
                if (shouldClose && !alreadyClosed) {
                    onAdClosed();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activityRef.get() == activity) {
                activityPaused = true;
            }
        }
    };
    //endregion

    /**
     * 自定义跳过按钮的倒计时
     */
    public class SplashCountDownTimer {
        /**
         * The number of millis remaining from the call to {@link #start()}
         * until the countdown is done.
         */
        public int millisInFuture;

        /**
         * The interval in millis that the user receives callbacks
         */
        public final int countDownInterval;

        /**
         * 0-等待开始
         * 1-开始了
         * 2-结束了
         */
        public int status;

        /**
         * The status starts at 0. start() moves it to 1 and runs the first tick; 2 is final and is
         * set by cancel() or by the last tick.
         */
        public SplashCountDownTimer(int millisInFuture, int countDownInterval) {
            this.millisInFuture = millisInFuture;
            this.countDownInterval = countDownInterval;
            this.status = 0;
        }

        /**
         * Any tick that is already queued sees status 2 and returns. onAdClosed goes straight to
         * the caller's listener, not through AggrSplash.onAdClosed(), so the pause deferral
         * doesn't apply.
         */
        public synchronized void cancel() {
            this.status = 2;
            customSplashListener.onAdClosed();
        }

        /**
         * Trace with millisInFuture 3500 and interval 1000: ticks 3, 2 and 1 at 0, 1 and 2 s leave
         * 500 ms, so the run at 3 s closes. With 4000, ticks 4 to 1 come first and the close falls
         * at 4 s.
         */
        public synchronized void onTick() {
            if (status != 1) {
                return;
            } else {
                if (millisInFuture < 1000) {
                    // No next tick is queued after closing; status 2 keeps the skip view quiet.
                    status = 2;
                    customSplashListener.onAdClosed();
                    return;
                } else {
                    // 剩余时间/1000向下取整
                    customSplashListener.onAdTick(millisInFuture / 1000);
                    millisInFuture -= countDownInterval;
                    // Each run schedules the next one on the main thread; the synchronized methods
                    // keep status reads and writes in order with cancel().
                    MainThreadScheduler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onTick();
                        }
                    }, countDownInterval);
                }
            }
        }

        public synchronized void start() {
            if (status == 0) {
                status = 1;
                onTick();
            }
        }
    }
}
