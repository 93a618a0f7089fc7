/*
 * Load result of one source, which SequenceRequest uses to stop or to move on to the next source.
 */
package cn.net.dalralor.adsdk.ad.impls.aggregate;

import cn.net.dalralor.adsdk.ad.AdError;

/**
 * 单个广告源的加载结果
 */
public interface IAggrLoadListener {
    void _onAdLoaded();

    void _onAdNotLoaded(AdError adError);
}
