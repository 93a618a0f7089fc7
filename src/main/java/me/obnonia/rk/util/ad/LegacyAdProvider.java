/*
 * Serves ads through the GDT SDK (com.qq.e), starting the SDK lazily on the first request. Each
 * show method resolves a placement id, checks the activity and id with canRequest, then waits on
 * ensureInitialized. initAd queues callbacks in pendingInitCallbacks until completeInit releases
 * them. Rewarded and interstitial ads use the rewardVideoAd and interstitialAd fields as
 * one-at-a-time locks, cleared when the ad closes, fails or times out. Most caller callbacks go
 * through mainHandler.post and run later on the main thread; banners are always reported as
 * failed.
 */
package me.obnonia.rk.util.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import me.obnonia.rk.baseapp.BaseApplication;
import me.obnonia.rk.util.AdvertTimeManager;

public class LegacyAdProvider implements AdProvider {

    private static final String TAG = "GdtAdProvider";
    /**
     * 优量汇 App ID。
     */
    private static final String GDT_APP_ID = "YOUR_GDT_APP_ID";

    /**
     * 默认广告位：开屏 / 插屏 / 激励视频。
     */
    private static final String SPLASH_UNIT_ID = "2354251998366995";
    private static final String INTERSTITIAL_UNIT_ID = "5374665320426865";
    private static final String REWARD_VIDEO_UNIT_ID = "3324852938373377";

    /**
     * SPLASH_TIMEOUT is handed to the SplashAD constructor. REQUEST_TIMEOUT feeds postDelayed, so
     * it is in milliseconds: an interstitial gets 8 seconds to open before it is abandoned.
     */
    private static final int SPLASH_TIMEOUT = 5000;
    private static final int REQUEST_TIMEOUT = 8000;

    /**
     * Handler on the main looper; every notify helper, runFinished and the interstitial timeout go
     * through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Consumers waiting for an init that is in progress; completeInit drains them all in one pass.
     */
    private final List<Consumer<Boolean>> pendingInitCallbacks = new ArrayList<>();

    /**
     * sdkInitialized becomes true only after onStartSuccess. A failure leaves both flags false, so
     * the next request tries init again.
     */
    private boolean sdkInitialized;
    private boolean sdkInitializing;

    /**
     * Non-null from creation until onADClose or onError; while it is set, any other reward request
     * is refused.
     */
    private RewardVideoAD rewardVideoAd;
    private UnifiedInterstitialAD interstitialAd;
    /**
     * Finish signal of the current interstitial, taken and cleared by completeInterstitial so it
     * runs at most once. interstitialTimeout is the pending postDelayed task.
     */
    private Runnable interstitialFinishedCallback;
    private Runnable interstitialTimeout;

    @Override
    public void initAd(Consumer<Boolean> consumer) {
        // Even when the SDK is already started, the answer is posted, never delivered
        // synchronously.
        if (sdkInitialized) {
            notifyInit(consumer, true);
            return;
        }
        if (consumer != null) pendingInitCallbacks.add(consumer);
        // A start is already underway, and the consumer just queued will be answered by
        // completeInit.
        if (sdkInitializing) return;

        // With an empty app id, completeInit(false) answers everything queued, this consumer
        // included.
        if (TextUtils.isEmpty(GDT_APP_ID)) {
            Log.e(TAG, "missing gdt.rkt.android.appId");
            completeInit(false);
            return;
        }

        sdkInitializing = true;
        // Privacy settings are applied before the SDK is initialised and started.
        configurePrivacy();
        GDTAdSdk.initWithoutStart(BaseApplication.getInstance(), GDT_APP_ID);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                Log.i(TAG, "SDK init success");
                completeInit(true);
            }

            @Override
            public void onStartFailed(Exception e) {
                Log.e(TAG, "SDK init failed", e);
                completeInit(false);
            }
        });
    }

    @Override
    public void showAdJl(Activity context, String adId) {
        // 不发放免广告时长
        showReward(context, adId, null, false, null);
    }

    @Override
    public void showAdJl(Activity context, String adId, Consumer<Boolean> loading) {
        // 加载期间给 loading=true，广告拉起/失败后置 false；不发放免广告时长
        showReward(context, adId, loading, false, null);
    }

    @Override
    public BannerAd loadBanner(Activity context, String adId) {
        return new BannerAd() {
            @Override
            public void showInto(ViewGroup container, BannerShowCallback callback) {
                // 横幅当前直接配置为不加载广告
                if (callback != null) {
                    callback.onFailed(-1, "banner ads are disabled");
                }
            }

            @Override
            public void destroy() {
            }
        };
    }

    @Override
    public void showAdSplash(Activity context, String adId, RelativeLayout container, Consumer<Object> callback) {
        // An empty or null adId falls back to SPLASH_UNIT_ID; the interstitial and reward paths
        // pick their default units the same way.
        String posId = valueOrDefault(adId, SPLASH_UNIT_ID);
        if (!canRequest(context, posId, "splash")) {
            notifySplashFinished(callback, null);
            return;
        }

        // The lambda runs synchronously if the SDK is already up, otherwise later on the main
        // thread once init finishes.
        ensureInitialized(success -> {
            if (!success) {
                notifySplashFinished(callback, null);
                return;
            }

            // finished stops onNoAD and onADDismissed from both reporting. The one-slot array lets
            // the listener reach the SplashAD, which is built after the listener.
            AtomicBoolean finished = new AtomicBoolean(false);
            final SplashAD[] splash = new SplashAD[1];
            SplashADListener listener = new SplashADListener() {
                @Override
                public void onADDismissed() {
                    // Dismissal passes the SplashAD itself as the result, while failure passes
                    // null, so callers can tell a shown splash from none.
                    finishSplash(finished, callback, splash[0]);
                }

                @Override
                public void onNoAD(AdError adError) {
                    Log.e(TAG, "splash failed: " + describe(adError));
                    finishSplash(finished, callback, null);
                }

                @Override
                public void onADLoaded(long expireTimestamp) {
                    // fetchAdOnly only loads, so the ad is placed into the container here once it
                    // has loaded.
                    if (splash[0] != null) splash[0].showAd(container);
                }

                @Override
                public void onADPresent() {
                }

                @Override
                public void onADClicked() {
                }

                @Override
                public void onADTick(long millisUntilFinished) {
                }

                @Override
                public void onADExposure() {
                }
            };
            splash[0] = new SplashAD(context, posId, listener, SPLASH_TIMEOUT);
            splash[0].fetchAdOnly();
        });
    }

    @Override
    public void showAdCp(Activity context, String adId, Runnable finishedCallback) {
        // 拉取插屏，关闭/失败/超时后给结果
        String posId = valueOrDefault(adId, INTERSTITIAL_UNIT_ID);
        // Only one interstitial may run at a time. A second request finishes with no ad, here or,
        // when both arrived while the SDK was starting, once it has started.
        if (!canRequest(context, posId, "interstitial") || interstitialAd != null) {
            runFinished(finishedCallback);
            return;
        }

        ensureInitialized(success -> {
            if (!success || interstitialAd != null) {
                runFinished(finishedCallback);
                return;
            }

            interstitialFinishedCallback = finishedCallback;
            // If onADOpened has not arrived within REQUEST_TIMEOUT, the request is torn down and
            // the finish signal runs, so a stalled load cannot hold the caller.
            interstitialTimeout = () -> {
                Log.w(TAG, "interstitial request timeout");
                completeInterstitial();
            };
            mainHandler.postDelayed(interstitialTimeout, REQUEST_TIMEOUT);

            interstitialAd = new UnifiedInterstitialAD(context, posId, new UnifiedInterstitialADListener() {
                @Override
                public void onADReceive() {
                }

                @Override
                public void onVideoCached() {
                }

                @Override
                public void onNoAD(AdError adError) {
                    Log.e(TAG, "interstitial failed: " + describe(adError));
                    completeInterstitial();
                }

                @Override
                public void onRenderSuccess() {
                    // The null check skips a render that arrives after the request was already
                    // completed or destroyed.
                    if (interstitialAd != null) interstitialAd.showFullScreenAD(context);
                }

                @Override
                public void onRenderFail() {
                    completeInterstitial();
                }

                @Override
                public void onADOpened() {
                    // Once the ad is open the timeout is cancelled, so an ad on screen is not
                    // destroyed mid-view; completion then waits for onADClosed.
                    cancelInterstitialTimeout();
                }

                @Override
                public void onADClicked() {
                }

                @Override
                public void onADLeftApplication() {
                }

                @Override
                public void onADClosed() {
                    completeInterstitial();
                }

                @Override
                public void onADExposure() {
                }
            });
            interstitialAd.loadFullScreenAD();
        });
    }

    @Override
    public void showWatchAd(Activity context, String adId, WatchAdResult result) {
        // 只有广告回调 onReward 才算奖励成功
        showReward(context, adId, null, true, result);
    }

    @Override
    public void showJlNoAdvert(Activity context, String adId, Consumer<Boolean> loading) {
        // onReward 时发放免广告时长
        showReward(context, adId, loading, true, null);
    }

    @Override
    public void destroyAD() {
        // This only drops the reference, which lets a new reward request start. The interstitial
        // is destroyed and its timeout cancelled, but its pending finish signal is not run.
        if (rewardVideoAd != null) rewardVideoAd = null;
        destroyInterstitial();
    }

    /**
     * Shared by the four reward entry points. loading receives true before init and false once the
     * ad shows or fails, grantNoAdTime makes onReward grant no-ad time, and watchResult, when
     * given, receives the outcome.
     */
    private void showReward(Activity context, String adId, Consumer<Boolean> loading,
                            boolean grantNoAdTime, WatchAdResult watchResult) {
        String posId = valueOrDefault(adId, REWARD_VIDEO_UNIT_ID);
        // A reward already in progress refuses this request, reporting loading false and a failure
        // reason.
        if (!canRequest(context, posId, "reward") || rewardVideoAd != null) {
            notifyLoading(loading, false);
            notifyRewardFailed(watchResult, "reward ad unavailable");
            return;
        }

        // 开始加载 → 给 true，业务层可据此显示「加载中」反馈。
        notifyLoading(loading, true);
        ensureInitialized(success -> {
            if (!success) {
                notifyLoading(loading, false);
                notifyRewardFailed(watchResult, "SDK init failed");
                return;
            }
            // A second request made while the SDK was starting finds the first one's ad here.
            if (rewardVideoAd != null) {
                notifyLoading(loading, false);
                notifyRewardFailed(watchResult, "reward ad unavailable");
                return;
            }

            // rewarded records whether onReward fired before close, and shown keeps the two ready
            // signals from showing the ad twice.
            AtomicBoolean rewarded = new AtomicBoolean(false);
            AtomicBoolean shown = new AtomicBoolean(false);
            rewardVideoAd = new RewardVideoAD(context, posId, new RewardVideoADListener() {
                @Override
                public void onADLoad() {
                    showRewardWhenReady(context, shown, loading);
                }

                @Override
                public void onVideoCached() {
                    showRewardWhenReady(context, shown, loading);
                }

                @Override
                public void onADShow() {
                    notifyLoading(loading, false);
                }

                @Override
                public void onADExpose() {
                }

                @Override
                public void onReward(Map<String, Object> map) {
                    rewarded.set(true);
                    if (grantNoAdTime) {
                        // 用户获得奖励后立即发放免广告时长
                        AdvertTimeManager.INSTANCE.generateNoAdvertTime();
                        // runOnUiThread runs the toast directly when already on the UI thread and
                        // posts it otherwise.
                        context.runOnUiThread(() ->
                                Toast.makeText(context, "已获得 30 分钟免广告权益", Toast.LENGTH_SHORT).show()
                        );
                    }
                }

                @Override
                public void onADClick() {
                }

                @Override
                public void onVideoComplete() {
                }

                @Override
                public void onADClose() {
                    // Clearing the field releases the one-at-a-time lock. The result below is
                    // called directly on this callback's thread rather than posted through
                    // mainHandler.
                    rewardVideoAd = null;
                    if (watchResult != null) {
                        // Example: a close after onReward gives onRewarded, while a close before
                        // it gives onRewardFailed with the reason below.
                        if (rewarded.get()) watchResult.onRewarded();
                        else watchResult.onRewardFailed("user closed before reward");
                    }
                }

                @Override
                public void onError(AdError adError) {
                    Log.e(TAG, "reward failed: " + describe(adError));
                    // The lock is released on error too, so a failed load does not block later
                    // reward requests.
                    rewardVideoAd = null;
                    notifyLoading(loading, false);
                    notifyRewardFailed(watchResult, describe(adError));
                }
            }, true);
            rewardVideoAd.loadAD();
        });
    }

    private void showRewardWhenReady(Activity context, AtomicBoolean shown, Consumer<Boolean> loading) {
        // Only one ready signal at a time gets here. If the ad is not valid yet, shown is cleared
        // so a later signal (onVideoCached) can show it.
        if (!shown.compareAndSet(false, true)) return;
        if (rewardVideoAd != null && rewardVideoAd.isValid()) {
            // 即将拉起全屏激励，结束「加载中」UI
            notifyLoading(loading, false);
            rewardVideoAd.showAD(context);
        } else {
            shown.set(false);
        }
    }

    /**
     * Unlike initAd, this calls the consumer synchronously when the SDK is already up, so the show
     * methods continue in the caller's call stack. Otherwise the consumer joins the queued init.
     */
    private void ensureInitialized(Consumer<Boolean> consumer) {
        if (sdkInitialized) {
            consumer.accept(true);
            return;
        }
        initAd(consumer);
    }

    /**
     * Sets GDT GlobalSetting options before start. Reading android_id, mipaddr, wipaddr and the
     * device id is refused and app-install collection is turned off, while the personalized state
     * and channel are set to fixed values.
     */
    private void configurePrivacy() {
        Map<String, Boolean> features = new HashMap<>();
        features.put("android_id", false);
        features.put("mipaddr", false);
        features.put("wipaddr", false);
        GlobalSetting.setAgreeReadPrivacyInfo(features);
        GlobalSetting.setAgreeReadDeviceId(false);
        GlobalSetting.setEnableCollectAppInstallStatus(false);
        GlobalSetting.setPersonalizedState(1);
        GlobalSetting.setChannel(999);
    }

    /**
     * Records the outcome and clears the in-progress flag, then posts the result to every queued
     * consumer. The list is copied and cleared first, so consumers added afterwards wait for a new
     * init.
     */
    private void completeInit(boolean success) {
        sdkInitialized = success;
        sdkInitializing = false;
        List<Consumer<Boolean>> callbacks = new ArrayList<>(pendingInitCallbacks);
        pendingInitCallbacks.clear();
        for (Consumer<Boolean> callback : callbacks) {
            notifyInit(callback, success);
        }
    }

    /**
     * The finish signal is taken and nulled before the ad is destroyed, so a later completion of
     * the same request (onADClosed after onRenderFail, say) finds nothing to run.
     */
    private void completeInterstitial() {
        Runnable callback = interstitialFinishedCallback;
        interstitialFinishedCallback = null;
        destroyInterstitial();
        runFinished(callback);
    }

    /**
     * The timeout is cancelled first so it cannot fire for an ad that is gone, and nulling
     * interstitialAd frees the one-at-a-time slot.
     */
    private void destroyInterstitial() {
        cancelInterstitialTimeout();
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    private void cancelInterstitialTimeout() {
        if (interstitialTimeout != null) {
            mainHandler.removeCallbacks(interstitialTimeout);
            interstitialTimeout = null;
        }
    }

    /**
     * Returns false for a null or finishing activity, or for an empty placement id, which is
     * logged with adType. Callers then report their no-ad outcome.
     */
    private boolean canRequest(Activity context, String posId, String adType) {
        if (context == null || context.isFinishing()) return false;
        if (TextUtils.isEmpty(posId)) {
            Log.e(TAG, "missing GDT " + adType + " placement id");
            return false;
        }
        return true;
    }

    private String valueOrDefault(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * Formats the code and message; for example, code 1 with message m gives "1: m".
     */
    private String describe(AdError error) {
        if (error == null) return "unknown error";
        return error.getErrorCode() + ": " + error.getErrorMsg();
    }

    /**
     * compareAndSet lets only the first of dismissal or failure reach the callback.
     */
    private void finishSplash(AtomicBoolean finished, Consumer<Object> callback, Object result) {
        if (finished.compareAndSet(false, true)) {
            notifySplashFinished(callback, result);
        }
    }

    /**
     * The notify helpers and runFinished all post to mainHandler, so callers hear back
     * asynchronously on the main thread even when the request came from it.
     */
    private void notifyInit(Consumer<Boolean> callback, boolean success) {
        if (callback == null) return;
        mainHandler.post(() -> callback.accept(success));
    }

    private void notifyLoading(Consumer<Boolean> callback, boolean loading) {
        if (callback == null) return;
        mainHandler.post(() -> callback.accept(loading));
    }

    private void notifySplashFinished(Consumer<Object> callback, Object result) {
        if (callback == null) return;
        mainHandler.post(() -> callback.accept(result));
    }

    private void notifyRewardFailed(WatchAdResult result, String reason) {
        if (result == null) return;
        mainHandler.post(() -> result.onRewardFailed(reason));
    }

    private void runFinished(Runnable callback) {
        if (callback == null) return;
        mainHandler.post(callback);
    }
}
