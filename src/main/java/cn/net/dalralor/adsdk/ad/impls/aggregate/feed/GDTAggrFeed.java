/*
 * Loads feed ads through NativeUnifiedAD, turns each result into an AggrFeedData for AggrFeed, and
 * later binds one of those ads to the app's views. This object is at once the load listener, the
 * per-ad event listener and the video media listener. load() asks for adCount ads, and onADLoaded
 * or onNoAD answers through loadListener. bindView needs an ad from onADLoaded, because it casts
 * the NativeUnifiedADData stored with setClazz; exposure, click and error callbacks then flow to
 * feedListener.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate.feed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.NxFeedAd;
import cn.net.dalralor.adsdk.AdSdkState;
import cn.net.dalralor.adsdk.library.utils.LogUtils;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * 广点通信息流
 */
public class GDTAggrFeed extends BaseAggrFeed implements NativeADUnifiedListener, NativeADEventListener, NativeADMediaListener {

    /**
     * 获取信息流广告
     */
    public NativeUnifiedAD nativeUnifiedAD;

    public GDTAggrFeed(Activity activity, String placeId, IAggrFeedLoadListener loadListener, IAggrFeedListener customFeedListener, float width, float height) {
        super(activity, placeId, loadListener, customFeedListener, width, height);

        // this is the load listener, so onNoAD and onADLoaded arrive here. The download confirm
        // policy is Default when AdSdkState.getInstance().c() is true and NOConfirm otherwise.
        nativeUnifiedAD = new NativeUnifiedAD(activity, placeId, this);
        nativeUnifiedAD.setDownAPPConfirmPolicy(AdSdkState.getInstance().c() ? DownAPPConfirmPolicy.Default : DownAPPConfirmPolicy.NOConfirm);
    }

    @Override
    public void load() {
        // Checked again at load time because the weak reference may have been cleared since
        // construction.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOACTIVITY);
            return;
        }

        // 视频播放策略与视频容器渲染方式
        nativeUnifiedAD.setVideoPlayPolicy(1);
        nativeUnifiedAD.setVideoADContainerRender(1);
        // adCount is the value AggrFeed set through setAdCount just before load().
        nativeUnifiedAD.loadData(adCount);
    }

    @Override
    public void show() {

    }

    @Override
    public void bindView(AggrFeedData feedData, ViewGroup nxAdContainer, View nxAdView, ViewGroup nxAdMediaView, List<View> clickViews) {
        // With no live Activity the bind is skipped, and no callback is made.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            return;
        }

        MediaView adMediaView = null;
        NativeUnifiedADData customData = (NativeUnifiedADData) feedData.getFeedData().getClazz();
        // 2 为视频类型
        if (customData.getAdPatternType() == 2) {
            adMediaView = new MediaView(activityRef.get());
            // Only video ads get a MediaView inside nxAdMediaView; other types leave that
            // container untouched.
            nxAdMediaView.addView(adMediaView);
        }

        // A new NativeAdContainer is made on every bind and ends up as the only child of
        // nxAdContainer.
        NativeAdContainer nativeAdContainer = new NativeAdContainer(activityRef.get());

        // 注册广告交互接口
        customData.bindAdToView(activityRef.get(), nativeAdContainer, null, clickViews);
        // Registering this object routes exposure, click and error events for this ad to
        // onADExposed, onADClicked and onADError.
        customData.setNativeAdEventListener(this);

        // The app's ad view is moved into the platform container; a previous bind's container is
        // let go of it first, or Android's addView throws.
        if (nxAdView.getParent() instanceof ViewGroup) {
            ((ViewGroup) nxAdView.getParent()).removeView(nxAdView);
        }
        nativeAdContainer.addView(nxAdView);

        // 绑定视频播放器
        if (adMediaView != null) {
            VideoOption videoOption = new VideoOption.Builder()
                    .setAutoPlayMuted(true)
                    .setAutoPlayPolicy(0)
                    .build();
            customData.bindMediaView(adMediaView, videoOption, this);
        }

        // Clearing first leaves exactly one platform container per bind even when the same app
        // container is reused for another ad.
        nxAdContainer.removeAllViews();
        nxAdContainer.addView(nativeAdContainer);
    }

    @Override
    public void onNoAD(com.qq.e.comm.util.AdError adError) {
        LogUtils.e("NxAdSDK", "gdt native feed load error " + adError.getErrorCode() + " " + adError.getErrorMsg());

        // Only the log keeps the platform's code and message; AggrFeed receives the fixed
        // ERROR_LOAD_ERR.
        loadListener._onAdNotLoaded(AdError.ERROR_LOAD_ERR);
    }

    @Override
    public void onADLoaded(List<NativeUnifiedADData> nativeUnifiedADData) {
        if (nativeUnifiedADData == null || nativeUnifiedADData.size() == 0) {
            loadListener._onAdNotLoaded(AdError.ERROR_NOAD);
            return;
        }

        List<AggrFeedData> customList = new ArrayList<>();

        for (NativeUnifiedADData nativeUnifiedADData1 : nativeUnifiedADData) {
            // A fresh list for each ad; for pattern type 2 or an unlisted type it stays empty, and
            // a null image URL or image list is skipped rather than added.
            List<String> imgList = new ArrayList<>();

            // 1、4 为单图，3 为三图，视频类型不取图片
            switch (nativeUnifiedADData1.getAdPatternType()) {
                case 1:
                case 4:
                    if (nativeUnifiedADData1.getImgUrl() != null) {
                        imgList.add(nativeUnifiedADData1.getImgUrl());
                    }
                    break;
                case 3:
                    if (nativeUnifiedADData1.getImgList() != null) {
                        imgList.addAll(nativeUnifiedADData1.getImgList());
                    }
                    break;
                default:
                    break;
            }

            FeedData customData = new FeedData(nativeUnifiedADData1.getTitle(), nativeUnifiedADData1.getDesc(), imgList);

            // Sets the display type from the same pattern value; an unlisted value leaves the type
            // unset, but the ad is still added.
            switch (nativeUnifiedADData1.getAdPatternType()) {
                case 1:
                case 4:
                    customData.setType(NxFeedAd.AdType.IMAGE_SINGLE_LARGE);
                    break;
                case 3:
                    customData.setType(NxFeedAd.AdType.IMAGE_THREE_SMALL);
                    break;
                case 2:
                    customData.setType(NxFeedAd.AdType.VIDEO);
                    break;
                default:
                    break;
            }

            // The platform object is stored so bindView can cast it back later.
            customData.setClazz(nativeUnifiedADData1);

            customList.add(new AggrFeedData(customData));
        }

        // Entries keep the platform's order; for example a type 1 ad whose getImgUrl() is null
        // yields one entry with an empty image list and type IMAGE_SINGLE_LARGE.
        loadListener._onAdLoaded(customList);
    }

    @Override
    public void onADExposed() {
        // Exposure and click go to AggrFeed, which times and reports them before telling the app.
        feedListener.onAdShow();
    }

    @Override
    public void onADClicked() {
        feedListener.onAdClicked();
    }

    @Override
    public void onADError(com.qq.e.comm.util.AdError adError) {
        LogUtils.e("NxAdSDK", "gdt native feed render error " + adError.getErrorCode() + " " + adError.getErrorMsg());

        // Render errors reach the app as ERROR_RENDER_ERR and video errors below as
        // ERROR_VIDEO_RENDER_ERR; neither changes the load state.
        feedListener.onError(AdError.ERROR_RENDER_ERR);
    }

    @Override
    public void onADStatusChanged() {

    }

    @Override
    public void onVideoInit() {

    }

    @Override
    public void onVideoLoading() {

    }

    @Override
    public void onVideoReady() {

    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoPause() {

    }

    @Override
    public void onVideoResume() {

    }

    @Override
    public void onVideoCompleted() {

    }

    @Override
    public void onVideoClicked() {

    }

    @Override
    public void onVideoError(com.qq.e.comm.util.AdError adError) {
        LogUtils.e("NxAdSDK", "gdt native feed video error " + adError.getErrorCode() + " " + adError.getErrorMsg());

        feedListener.onError(AdError.ERROR_VIDEO_RENDER_ERR);
    }

    @Override
    public void onVideoLoaded(int time) {

    }

    @Override
    public void onVideoStop() {

    }
}
