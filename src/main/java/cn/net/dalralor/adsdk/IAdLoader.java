/*
 * Receives the steps of a SequenceRequest: request is called once per source in the configured
 * order, and each run ends with at most one of onRequestSuccess or onRequestFail.
 */
package cn.net.dalralor.adsdk;

import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.models.AdRequestConfigVO;

/**
 * 按广告源顺序请求的加载方，由 {@link SequenceRequest} 驱动
 */
public interface IAdLoader {
    /**
     * 请求一个广告源，结果回给listener
     */
    void request(AdRequestConfigVO vo, IAggrLoadListener listener);

    void onRequestSuccess();

    void onRequestFail(RequestError error);
}
