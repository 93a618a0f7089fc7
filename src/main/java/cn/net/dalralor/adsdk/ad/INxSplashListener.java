/*
 * Callbacks the app receives for a splash ad: load, show, click, skip, close, countdown ticks and
 * errors.
 */
package cn.net.dalralor.adsdk.ad;

/**
 * 开屏广告回调
 */
public interface INxSplashListener {
    void onAdLoaded();

    void onAdShow();

    void onAdClicked();

    void onAdClosed();

    void onAdSkip();

    /**
     * 倒计时剩余秒数
     */
    void onAdTick(int seconds);

    void onError(AdError adError);
}
