/*
 * Wraps a UnifiedBannerView. The constructor builds the view and sets its refresh period, and load
 * asks it for an ad. The view's listener callbacks turn receive and no-ad into loadListener
 * results, and exposure, click and close into bannerListener events. show places the view into
 * adContainer, so it should follow a successful load.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.banner;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.library.utils.LogUtils;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;

public class GDTAggrBanner extends BaseAggrBanner implements UnifiedBannerADListener {

    public UnifiedBannerView bannerView;

    public GDTAggrBanner(Activity activity, String placeId, ViewGroup adContainer, IAggrBannerListener bannerListener, IAggrLoadListener loadListener,int autoRefreshInterval, float width, float height) {
        super(activity, placeId, adContainer, bannerListener, loadListener, autoRefreshInterval, width, height);

        // 初始化
        bannerView = new UnifiedBannerView(activity, placeId, this);
        // autoRefreshInterval is read as milliseconds and clamped to 30 to 120 seconds: 45000
        // gives 45, 10000 or 0 gives 30, and 200000 gives 120.
        int refreshSeconds = autoRefreshInterval / 1000;
        if(refreshSeconds < 30) {
            refreshSeconds = 30;
        } else if(refreshSeconds > 120) {
            refreshSeconds = 120;
        }
        bannerView.setRefresh(refreshSeconds);
    }

    @Override
    public void load() {
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }
        bannerView.loadAD();
    }

    @Override
    public void onADReceive() {
        loadListener._onAdLoaded();
    }

    @Override
    public void onADExposure() {
        bannerListener.onAdShow();
    }

    @Override
    public void onADClosed() {
        // The view is destroyed and the container emptied before close is reported, so the caller
        // sees the banner already gone.
        if (bannerView != null) {
            bannerView.destroy();
            adContainer.removeAllViews();
        }
        bannerListener.onAdClose();
    }

    @Override
    public void onADClicked() {
        bannerListener.onAdClicked();
    }

    @Override
    public void onADLeftApplication() {
    }

    @Override
    public void onADOpenOverlay() {
    }

    @Override
    public void onADCloseOverlay() {
    }

    @Override
    public void onNoAD(com.qq.e.comm.util.AdError adError) {
        LogUtils.e("NxAdSDK", "gdt banner load error " + adError.getErrorCode() + " " + adError.getErrorMsg());
        loadListener._onAdNotLoaded(AdError.ERROR_LOAD_ERR);
    }

    @Override
    public void show() {
        adContainer.removeAllViews();
        // The height field is ignored. Width is truncated after adding 0.1, and height is width
        // divided by 6.4, rounded: a width of 1080 gives 1080 by 169, since 168.75 rounds to 169.
        adContainer.addView(bannerView, new FrameLayout.LayoutParams((int) (width + 0.1), Math.round(width / 6.4f)));
    }
}
