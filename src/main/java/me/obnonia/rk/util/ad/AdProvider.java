/*
 * Declares the ad operations callers use (rewarded, banner, splash and interstitial). Each one
 * reports its outcome through a callback rather than a return value, except loadBanner, which
 * returns a handle that is shown later.
 */
package me.obnonia.rk.util.ad;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.function.Consumer;

public interface AdProvider {

    /**
     * Final outcome of a reward request: onRewarded only when the reward was earned, otherwise
     * onRewardFailed with a reason string.
     */
    interface WatchAdResult {
        void onRewarded();

        /**
         * 激励未成功（用户中途关闭、SDK 错误、广告不可用等），开发者可据此保留原始内容或作提示。
         */
        void onRewardFailed(String reason);
    }

    interface BannerShowCallback {
        void onShown();

        /**
         * Banner 广告展示失败，开发者可决定是否在容器中放置兜底视图。
         */
        void onFailed(int errorCode, String errorMsg);
    }

    /**
     * Handle returned by loadBanner. showInto reports through its callback and destroy releases
     * the handle; both implementations in this document fail showInto at once.
     */
    interface BannerAd {
        void showInto(ViewGroup container, BannerShowCallback callback);

        void destroy();
    }

    void initAd(Consumer<Boolean> consumer);

    void showAdJl(Activity context, String adId);

    /**
     * JL 激励广告：加载/拉起阶段通过 {@code loading} 报告 true/false，供业务层做 loading 视觉提示。
     *
     * @param loading true=开始加载（广告尚未拉起）；false=广告已拉起 / 已失败结束加载
     */
    void showAdJl(Activity context, String adId, Consumer<Boolean> loading);

    BannerAd loadBanner(Activity context, String adId);

    void showAdSplash(Activity context, String adId, RelativeLayout relativeLayout, Consumer<Object> consumer);

    /**
     * The runnable is the finish signal, and both implementations run it whether or not an ad
     * appeared.
     */
    void showAdCp(Activity context, String adId, Runnable runnable);

    void showWatchAd(Activity context, String adId, WatchAdResult result);

    void showJlNoAdvert(Activity context, String adId, Consumer<Boolean> loading);

    void destroyAD();
}
