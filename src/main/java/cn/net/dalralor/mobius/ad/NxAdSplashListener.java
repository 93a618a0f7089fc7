/*
 * Splash callbacks of the mobius ad layer. They tell apart a timeout, no ad and other errors, and
 * the last two carry a code and a message.
 */
package cn.net.dalralor.mobius.ad;

/**
 * 开屏广告回调
 */
public interface NxAdSplashListener {
    void onAdLoaded();

    void onAdExposure();

    void onAdClicked();

    void onAdSkip();

    /**
     * Time left in milliseconds, unlike the seconds of INxSplashListener.onAdTick.
     */
    void onAdTick(long millisUntilFinished);

    void onTimeOver();

    void onTimeout();

    void onNoAd(int code, String msg);

    void onAdError(int code, String msg);
}
