/*
 * Result of a placement whose every source failed: the placement id plus the per-source errors,
 * keeping the list reference the caller passed.
 */
package cn.net.dalralor.adsdk;

import cn.net.dalralor.adsdk.ad.AdError;

import java.util.List;

/**
 * 一个广告位所有广告源都失败时的结果，errors与广告源顺序一致
 */
public class RequestError {
    public final String placeId;
    public final List<AdError> errors;

    public RequestError(String placeId, List<AdError> errors) {
        this.placeId = placeId;
        this.errors = errors;
    }

    @Override
    public String toString() {
        // Uses AdError.toString for each entry, for example "p1 [1006 广告加载超时, 1005 广告加载失败]".
        return placeId + " " + errors;
    }
}
