/*
 * No-op implementation that shows nothing and answers each request at once on the calling thread.
 * Callers waiting on init, loading, splash or interstitial callbacks therefore move on, while
 * reward requests and banners report failure instead of success.
 */
package me.obnonia.rk.util.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.function.Consumer;

/**
 * No-op 兜底实现：不展示任何广告，但仍会给出 success/finish 回调，不会卡流程。
 * 不依赖任何广告 SDK。
 */
public class FallbackAdProvider implements AdProvider {

    @Override
    public void initAd(Consumer<Boolean> consumer) {
        if (consumer != null) {
            // Reports success even though no SDK is started, so callers proceed as if ads were
            // ready.
            consumer.accept(true);
        }
    }

    @Override
    public void showAdJl(Activity context, String adId) {
    }

    @Override
    public void showAdJl(Activity context, String adId, Consumer<Boolean> loading) {
        if (loading != null) {
            loading.accept(false); // 没有广告会被展示，直接置为非 loading
        }
    }

    @Override
    public BannerAd loadBanner(Activity context, String adId) {
        return new BannerAd() {
            @Override
            public void showInto(ViewGroup container, BannerShowCallback callback) {
                if (callback != null) {
                    // Error code -1 is what this class gives for every banner, and callers
                    // deciding on a placeholder view receive it synchronously inside showInto.
                    callback.onFailed(-1, "fallback provider: no banner ad");
                }
            }

            @Override
            public void destroy() {
            }
        };
    }

    @Override
    public void showAdSplash(Activity context, String adId, RelativeLayout relativeLayout, Consumer<Object> consumer) {
        if (consumer != null) {
            // Null is passed as the splash result, which LegacyAdProvider also passes when no
            // splash was shown.
            consumer.accept(null);
        }
    }

    @Override
    public void showAdCp(Activity context, String adId, Runnable runnable) {
        if (runnable != null) {
            // Runs the finish signal synchronously, whereas LegacyAdProvider posts it to the main
            // thread.
            runnable.run();
        }
    }

    @Override
    public void showWatchAd(Activity context, String adId, WatchAdResult result) {
        // 兜底实现没有广告可看，按未奖励处理
        if (result != null) {
            // Fails immediately, so a caller holding back content keeps it.
            result.onRewardFailed("fallback provider");
        }
    }

    @Override
    public void showJlNoAdvert(Activity context, String adId, Consumer<Boolean> loading) {
        // 兜底 provider 没有广告可看，上报 false 结束「加载中」；不发放免广告时长。
        if (loading != null) {
            loading.accept(false);
        }
    }

    private void runOnMain(Activity context, Runnable runnable) {
        if (runnable != null && context != null && !context.isFinishing()) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    @Override
    public void destroyAD() {
    }

}
