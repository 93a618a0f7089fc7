// Stand-in for the ad platform's placement-config service that NxAdSDK fetches at init: there is no ad
// server here, so it answers from an in-process table. A placement that nobody set gets the default order
// csj, gdt, mobius (each network's slot id = the placement id, 3 s timeout); set() replaces a placement's list.
package cn.net.dalralor.adsdk.remote;

import cn.net.dalralor.adsdk.models.AdRequestConfigVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlacementConfigService {
    public static final List<String> DEFAULT_ORDER = Arrays.asList("csj", "gdt", "mobius");
    public static final int DEFAULT_TIMEOUT = 3000;
    private static final Map<String, List<AdRequestConfigVO>> placements = new HashMap<>();

    /** Sets the sources of one placement, in the order they are tried; null goes back to the default. */
    public static synchronized void set(String placeId, List<AdRequestConfigVO> sources) {
        if (sources == null) placements.remove(placeId);
        else placements.put(placeId, new ArrayList<>(sources));
    }

    /** The table for an app: every set placement, and the default order for any other one. */
    public static synchronized Map<String, List<AdRequestConfigVO>> fetch(String appId) {
        return new HashMap<String, List<AdRequestConfigVO>>(placements) {
            @Override
            public List<AdRequestConfigVO> get(Object placeId) {
                List<AdRequestConfigVO> sources = super.get(placeId);
                if (sources != null || placeId == null) return sources;
                sources = new ArrayList<>();
                for (String source : DEFAULT_ORDER) sources.add(new AdRequestConfigVO(source, (String) placeId, DEFAULT_TIMEOUT));
                return sources;
            }
        };
    }
}
