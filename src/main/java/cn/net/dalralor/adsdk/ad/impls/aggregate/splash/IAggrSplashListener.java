/*
 * Show-phase callbacks from each source's splash adapter, kept apart from the load result in
 * IAggrLoadListener.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.splash;

import cn.net.dalralor.adsdk.ad.AdError;

/**
 * 各广告源开屏适配器的展示回调
 */
public interface IAggrSplashListener {
    void onAdClicked();

    void onAdClosed();

    void onAdShow();

    /**
     * Seconds left; GDTAggrSplash rounds milliseconds to the nearest second.
     */
    void onAdTick(int time);

    void onError(AdError error);
}
