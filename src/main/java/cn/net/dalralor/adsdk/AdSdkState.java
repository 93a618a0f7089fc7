/*
 * Keeps the placement configuration in a process-wide singleton. load clears the map and then
 * fills it from PlacementConfigService.fetch on a thread named NxAdSDK-config. isConfigReady tells
 * whether that fetch has finished, and getSources reads one placement's source list. The map
 * reference is volatile, so the assignment made on the config thread is seen by callers on other
 * threads.
 */
package cn.net.dalralor.adsdk;

import cn.net.dalralor.adsdk.library.utils.LogUtils;
import cn.net.dalralor.adsdk.models.AdRequestConfigVO;
import cn.net.dalralor.adsdk.remote.PlacementConfigService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * SDK状态：保存拉取到的广告位配置
 */
public class AdSdkState {
    private static final AdSdkState INSTANCE = new AdSdkState();
    /**
     * 广告位id -> 按顺序请求的广告源；拉取完成前为null
     */
    private volatile Map<String, List<AdRequestConfigVO>> placements;

    public static AdSdkState getInstance() {
        return INSTANCE;
    }

    /**
     * 配置是否已就绪
     */
    public boolean isConfigReady() {
        return placements != null;
    }

    /**
     * 在后台线程拉取广告位配置，完成后 isConfigReady() 返回true
     */
    public void load(final String appId) {
        // Cleared first so isConfigReady stays false until this fetch finishes, even when an
        // earlier load had completed.
        placements = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                placements = PlacementConfigService.fetch(appId);
                LogUtils.i("NxAdSDK", "广告位配置已就绪 " + placements.keySet());
            }
        }, "NxAdSDK-config").start();
    }

    /**
     * 广告位的广告源列表，未配置的为空列表
     */
    public List<AdRequestConfigVO> getSources(String placeId) {
        // The volatile field is read once, so the null check and the lookup use the same map.
        Map<String, List<AdRequestConfigVO>> map = placements;
        List<AdRequestConfigVO> sources = map == null ? null : map.get(placeId);
        // Gives an empty list when no config has loaded yet or the placement is absent, and a
        // SequenceRequest then fails at once with no errors.
        return sources == null ? Collections.<AdRequestConfigVO>emptyList() : sources;
    }
}
