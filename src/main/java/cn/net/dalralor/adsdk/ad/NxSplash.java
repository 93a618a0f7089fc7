/*
 * Public splash ad that creates an AggrSplash in its constructor and hands setSkipView, load and
 * show to it unchanged.
 */
package cn.net.dalralor.adsdk.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.impls.aggregate.splash.AggrSplash;

/**
 * 开屏广告，按广告位配置的广告源顺序请求
 */
public class NxSplash {

    /**
     * Public, so callers can reach the delegate directly.
     */
    public AggrSplash aggrSplash;

    public NxSplash(Activity activity, ViewGroup adContainer, String placeId, INxSplashListener listener) {
        this.aggrSplash = new AggrSplash(activity, adContainer, placeId, listener);
    }

    /**
     * 自定义跳过按钮，countDownInterval为倒计时毫秒数(3000-5000)
     */
    public void setSkipView(View skipView, int countDownInterval) {
        // The 3000-5000 range is not checked here; the value is passed on as is.
        aggrSplash.setSkipView(skipView, countDownInterval);
    }

    public void load() {
        aggrSplash.load();
    }

    public void show() {
        aggrSplash.show();
    }
}
