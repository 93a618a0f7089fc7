/*
 * Gives the app one static entry point for every ad type, each call forwarded to a single
 * AdProvider that is chosen when the class loads. The provider is built by reflection from a class
 * name, and FallbackAdProvider is used if that class cannot be loaded or is not an AdProvider.
 * Before most show calls, isAdFree checks the no-advert time and equity-card managers. When either
 * is active the ad is skipped and the callback gets the outcome that lets the caller go on: false
 * for reward ads, a null close for splash, an immediate run for interstitials, a granted reward
 * for watch ads. The renewal watch ad, showJlNoAdvert, banners, init and destroy skip this check.
 */
package me.obnonia.rk.util;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.function.Consumer;

import me.obnonia.rk.util.ad.AdProvider;
import me.obnonia.rk.util.ad.FallbackAdProvider;

public class ADManager {

    private static final String TAG = "ADManager";
    /**
     * Created once during class initialization and shared by every static method.
     */
    private static final AdProvider PROVIDER = createProvider();

    private static AdProvider createProvider() {
        return createProviderByClassName("me.obnonia.rk.util.ad.LegacyAdProvider");
    }

    /**
     * Needs a no-argument constructor; a class that loads but is not an AdProvider falls through
     * to the fallback without logging.
     */
    private static AdProvider createProviderByClassName(String className) {
        try {
            Class<?> providerClass = Class.forName(className);
            Object providerInstance = providerClass.newInstance();
            if (providerInstance instanceof AdProvider) {
                return (AdProvider) providerInstance;
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "create ad provider failed: " + className, throwable);
        }
        return new FallbackAdProvider();
    }

    public static void initAd(Consumer<Boolean> initResult) {
        PROVIDER.initAd(initResult);
    }

    public static void showAdJl(Activity activity, String adId) {
        // With no callback, nothing tells the caller the ad was skipped.
        if (isAdFree()) {
            return;
        }
        PROVIDER.showAdJl(activity, adId);
    }

    public static void showAdJl(Activity activity, String adId, Consumer<Boolean> callback) {
        if (isAdFree()) {
            if (callback != null) {
                // Reports false so the caller treats the reward ad as not shown.
                callback.accept(false);
            }
            return;
        }
        PROVIDER.showAdJl(activity, adId, callback);
    }

    public static void showAdSplash(
            Activity activity,
            String adId,
            RelativeLayout relativeLayout,
            Consumer<Object> closeAction) {
        if (isAdFree()) {
            if (closeAction != null) {
                // Passing null to closeAction lets the caller continue as if the splash had
                // closed.
                closeAction.accept(null);
            }
            return;
        }
        PROVIDER.showAdSplash(activity, adId, relativeLayout, closeAction);
    }

    public static void showAdCp(Activity activity, String adId, Runnable callback) {
        if (isAdFree()) {
            if (callback != null) {
                // Runs the callback right away so the caller's next step is not held up.
                callback.run();
            }
            return;
        }
        PROVIDER.showAdCp(activity, adId, callback);
    }

    public static void showWatchAd(Activity activity, String adId, AdProvider.WatchAdResult callback) {
        // A null activity fails before the ad-free check, so even ad-free users get onRewardFailed
        // here.
        if (activity == null) {
            if (callback != null) {
                callback.onRewardFailed("null activity");
            }
            return;
        }
        if (isAdFree()) {
            if (callback != null) {
                // In an ad-free period the reward is granted without showing any ad.
                callback.onRewarded();
            }
            return;
        }
        PROVIDER.showWatchAd(activity, adId, callback);
    }

    /**
     * Unlike showWatchAd this skips isAdFree, so the ad is shown even during ad-free periods.
     */
    public static void showWatchAdForRenewal(
            Activity activity,
            String adId,
            AdProvider.WatchAdResult callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onRewardFailed("null activity");
            }
            return;
        }
        PROVIDER.showWatchAd(activity, adId, callback);
    }

    public static void showJlNoAdvert(Activity activity, String adId, Consumer<Boolean> callback) {
        // Forwarded with no activity or ad-free check.
        PROVIDER.showJlNoAdvert(activity, adId, callback);
    }

    public static AdProvider.BannerAd loadBanner(Activity activity, String adId) {
        if (activity == null) {
            // Callers must handle null when there is no activity.
            return null;
        }
        return PROVIDER.loadBanner(activity, adId);
    }

    public static void destroyAD() {
        PROVIDER.destroyAD();
    }

    /**
     * Either condition alone is enough to suppress ads.
     */
    private static boolean isAdFree() {
        return AdvertTimeManager.INSTANCE.isNoAdvertTime()
                || EquityCardManager.INSTANCE.isOpenEquityCard();
    }

    /**
     * Matches case-insensitively by substring: "Ad Closed by user" lowercases to text containing
     * "closed" and returns true, and null returns false.
     */
    public static boolean isUserDismiss(String message) {
        if (message == null) {
            return false;
        }
        String normalized = message.toLowerCase();
        return normalized.contains("closed") || normalized.contains("dismissed");
    }
}
