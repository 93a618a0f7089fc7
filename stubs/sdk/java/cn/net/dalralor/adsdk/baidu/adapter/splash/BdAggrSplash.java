// Stand-in for the Baidu splash adapter of the ad aggregation layer: the Baidu ad SDK is not part of this build,
// so every load answers "no ad" on the main thread and the splash sequence moves on to the next source.
package cn.net.dalralor.adsdk.baidu.adapter.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.ad.impls.aggregate.splash.BaseAggrSplash;
import cn.net.dalralor.adsdk.ad.impls.aggregate.splash.IAggrSplashListener;

public class BdAggrSplash extends BaseAggrSplash {
    public BdAggrSplash(Activity activity, ViewGroup adContainer, String placeId, IAggrLoadListener adListener, IAggrSplashListener splashListener, int timeout, View skipView) {
        super(activity, adContainer, placeId, adListener, splashListener, timeout, skipView);
    }

    @Override
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> adListener._onAdNotLoaded(AdError.ERROR_NOAD));
    }

    @Override
    public void show() {
        splashListener.onError(AdError.ERROR_NOAD);
    }
}
