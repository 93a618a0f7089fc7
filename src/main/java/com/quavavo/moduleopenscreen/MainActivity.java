/*
 * Splash activity that loads a splash ad when it is created and closes itself when the ad is
 * closed or fails. Once the ad loads, the skip label becomes visible and the ad is shown, and each
 * tick rewrites that label. The listener is attached before setSkipView and load are called.
 * finish() is the only exit, since the back key does nothing.
 */
package com.quavavo.moduleopenscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.INxSplashListener;
import cn.net.dalralor.adsdk.ad.NxSplash;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    private FrameLayout adContainer;
    private TextView tvSkip;

    private NxSplash nxSplash;
    private List<String> permissionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_ad);
        tvSkip = findViewById(R.id.tv_skip);
        adContainer = findViewById(R.id.ad_container);
        loadSplashAd();
    }

    private void loadSplashAd() {
        nxSplash = new NxSplash(this, adContainer, "YOUR_SPLASH_SLOT_ID", new INxSplashListener() {
            @Override
            public void onAdClosed() {
                jumpMain();
            }

            @Override
            public void onAdTick(int seconds) {
                // seconds is passed into the splash_skip_text format string on each tick.
                tvSkip.setText(String.format(getString(R.string.splash_skip_text), seconds));
            }

            @Override
            public void onAdSkip() {

            }

            @Override
            public void onError(AdError adError) {
                jumpMain();
            }

            @Override
            public void onAdShow() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLoaded() {
                tvSkip.setVisibility(View.VISIBLE);
                // show is called only from here, so the ad appears only after a successful load.
                nxSplash.show();
            }
        });
        nxSplash.setSkipView(tvSkip, 5000);
        nxSplash.load();
    }

    @Override
    public void onBackPressed() {
        // 开屏页面禁止用户按返回键
    }

    private void jumpMain() {
        // Only closes this activity; no other screen is started from here.
        finish();
    }
}
