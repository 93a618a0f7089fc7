/*
 * Adapts GDT (com.qq.e) NativeExpressAD to the express feed adapter contract. The constructor
 * builds one NativeExpressAD with the size converted to dp and a download-confirm policy. load()
 * sets the video options and asks for adCount ads. onADLoaded wraps each NativeExpressADView in an
 * AggrFeedExpressData with the view in both object slots, tags the view and attaches a media
 * listener. Render failure, exposure, click and close are forwarded to feedExpressListener with
 * the view itself, which AggrFeedExpress matches by identity. No-ad errors reach loadListener as
 * ERROR_NOAD.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.feed.express;

import android.app.Activity;

import cn.net.dalralor.adsdk.AdSdkState;
import cn.net.dalralor.adsdk.library.utils.DeviceUtils;
import cn.net.dalralor.adsdk.library.utils.LogUtils;
import cn.net.dalralor.adsdk.models.AdSourceType;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class GDTAggrFeedExpress extends BaseAggrFeedExpress implements NativeExpressAD.NativeExpressADListener {
    /**
     * The view-tag key under which each ad view stores its AggrFeedExpressData; it is read back
     * when a render failure is logged.
     */
    public static final int UNIQUE_TAG_KEY = 1357924680;
    public NativeExpressAD nativeExpressAD;

    /**
     * Width and height arrive in pixels, are converted to dp and then truncated, so a converted
     * 359.6 becomes 359. The NativeExpressAD built here is reused by every load().
     */
    public GDTAggrFeedExpress(Activity activity, String placeId, IAggrFeedExpressLoadListener loadListener, IAggrFeedExpressListener feedExpressListener, float width, float height) {
        super(activity, placeId, loadListener, feedExpressListener, width, height);
        DownAPPConfirmPolicy policy = DownAPPConfirmPolicy.Default;
        // The policy depends on AdSdkState.getInstance().c(): true keeps Default, and false switches to NOConfirm.
        if (!AdSdkState.getInstance().c()) policy = DownAPPConfirmPolicy.NOConfirm;
        // a height of (almost) zero is passed on as 0
        nativeExpressAD = new NativeExpressAD(activity, new ADSize((int) DeviceUtils.px2dp(activity, width),
                Math.abs(height) < 0.0001 ? 0 : (int) DeviceUtils.px2dp(activity, height)), placeId, this);
        nativeExpressAD.setDownAPPConfirmPolicy(policy);
    }

    @Override
    public void load() {
        // A missing or finishing Activity ends the load with ERROR_NOACTIVITY before any SDK call
        // is made.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(cn.net.dalralor.adsdk.ad.AdError.ERROR_NOACTIVITY);
        } else {
            // The video options are rebuilt and applied on every load: autoplay is muted and the
            // detail page is not.
            VideoOption.Builder builder = new VideoOption.Builder();
            VideoOption build = builder.setAutoPlayPolicy(0)
                    .setAutoPlayMuted(true)
                    .setDetailPageMuted(false)
                    .build();
            nativeExpressAD.setVideoOption(build);
            // adCount comes from setAdCount and is 0 if that was never called.
            nativeExpressAD.loadAD(adCount);
        }
    }

    /**
     * The media listener's callbacks are all empty, so video events are not forwarded.
     */
    private void bindAdListener(final AggrFeedExpressData nativeExpressADData, final NativeExpressADView adView) {
        adView.setTag(UNIQUE_TAG_KEY, nativeExpressADData);
        adView.setMediaListener(
                new NativeExpressMediaListener() {

                    @Override
                    public void onVideoInit(NativeExpressADView adView) {
                    }

                    @Override
                    public void onVideoLoading(NativeExpressADView adView) {
                    }

                    @Override
                    public void onVideoReady(NativeExpressADView adView, long l) {

                    }

                    @Override
                    public void onVideoStart(NativeExpressADView adView) {
                    }

                    @Override
                    public void onVideoPause(NativeExpressADView adView) {
                    }

                    @Override
                    public void onVideoComplete(NativeExpressADView adView) {
                    }

                    @Override
                    public void onVideoError(NativeExpressADView adView, AdError error) {
                    }

                    @Override
                    public void onVideoPageOpen(NativeExpressADView adView) {
                    }

                    @Override
                    public void onVideoPageClose(NativeExpressADView adView) {
                    }

                    @Override
                    public void onVideoCached(NativeExpressADView adView) {
                    }
                }
        );
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        // A null or empty list is reported as ERROR_NOAD.
        if (list == null || list.size() == 0) {
            loadListener._onAdNotLoaded(cn.net.dalralor.adsdk.ad.AdError.ERROR_NOAD);
        } else {
            List<AggrFeedExpressData> feeds = new ArrayList<>();
            for (NativeExpressADView item : list) {
                AggrFeedExpressData aggrFeedExpressData = new AggrFeedExpressData(AdSourceType.GDT, item, item);
                // The tag is bound before the batch is delivered, so it is already set when a
                // later render failure is logged.
                bindAdListener(aggrFeedExpressData, item);
                feeds.add(aggrFeedExpressData);
            }
            loadListener._onAdLoaded(feeds);
        }
    }

    @Override
    public void onRenderFail(NativeExpressADView view) {
        LogUtils.e("NxAdSDK", "gdt express feed render error " + view.getTag(UNIQUE_TAG_KEY));
        // Render failures are reported per view as ERROR_RENDER_ERR through the display listener,
        // not the load listener.
        feedExpressListener.onRenderFail(view, cn.net.dalralor.adsdk.ad.AdError.ERROR_RENDER_ERR);
    }

    /**
     * Render success is not forwarded; showing is reported from onADExposure instead.
     */
    @Override
    public void onRenderSuccess(NativeExpressADView view) {
    }

    @Override
    public void onADExposure(NativeExpressADView view) {
        feedExpressListener.onAdShow();
    }

    @Override
    public void onADClicked(NativeExpressADView view) {
        feedExpressListener.onAdClicked();
    }

    @Override
    public void onADClosed(NativeExpressADView view) {
        // The view itself is passed so that AggrFeedExpress can find the matching delivered ad.
        feedExpressListener.onAdClose(view);
    }

    /**
     * Leaving the app and overlay open or close events are ignored.
     */
    @Override
    public void onADLeftApplication(NativeExpressADView view) {

    }

    @Override
    public void onADOpenOverlay(NativeExpressADView view) {

    }

    @Override
    public void onADCloseOverlay(NativeExpressADView view) {

    }

    @Override
    public void onNoAD(AdError e) {
        // The GDT error is logged, and the load listener gets ERROR_NOAD whatever the code was.
        LogUtils.e("NxAdSDK", "gdt express feed load error " + e.getErrorCode() + " " + e.getErrorMsg());
        loadListener._onAdNotLoaded(cn.net.dalralor.adsdk.ad.AdError.ERROR_NOAD);
    }

}
