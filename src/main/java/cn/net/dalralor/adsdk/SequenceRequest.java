/*
 * Requests a placement's sources one after another. start moves to the main thread, takes a new
 * UUID as the sequence id and the source list from AdSdkState, and next then asks the loader for
 * one source at a time. Each source gets a listener and, when its timeout is positive, a timer;
 * both hold that source's index. A result counts only while index still equals that value and
 * finished is false, so late or duplicate results are dropped. The first load ends the run with
 * onRequestSuccess, and running past the last source ends it with onRequestFail and a copy of the
 * errors.
 */
package cn.net.dalralor.adsdk;

import cn.net.dalralor.adsdk.ad.AdError;
import cn.net.dalralor.adsdk.ad.impls.aggregate.IAggrLoadListener;
import cn.net.dalralor.adsdk.library.utils.LogUtils;
import cn.net.dalralor.adsdk.models.AdRequestConfigVO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 按广告位配置的顺序逐个请求广告源：成功即停止，失败或超时则请求下一个，全部失败时回调onRequestFail。
 * 请求都在主线程发起。
 */
public class SequenceRequest {
    private final String placeId;
    private final IAdLoader loader;
    /**
     * Null until the first posted start runs; each start replaces it.
     */
    private String sequenceId;
    private List<AdRequestConfigVO> sources;
    /**
     * One entry per failed source, in source order. It is cleared at each start and copied when
     * reported, so clearing never changes a RequestError already delivered.
     */
    private final List<AdError> errors = new ArrayList<>();
    /**
     * 当前请求的广告源下标，回调时与之比较以丢弃已放弃的广告源的迟到结果
     */
    private int index;
    /**
     * Set on success or when the sources run out; after that, every callback and timer of this run
     * is ignored.
     */
    private boolean finished;

    public SequenceRequest(String placeId, IAdLoader loader) {
        this.placeId = placeId;
        this.loader = loader;
    }

    /**
     * 本次请求序列的id，用于上报
     */
    public String getSequenceId() {
        return sequenceId;
    }

    /**
     * 开始请求，可在任意线程调用
     */
    public void start() {
        // Posted even with delay 0, so the reset and every next call touch these fields on the
        // main thread, whatever thread called start.
        MainThreadScheduler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                sequenceId = UUID.randomUUID().toString();
                sources = AdSdkState.getInstance().getSources(placeId);
                errors.clear();
                finished = false;
                // -1 so the first next() moves to source 0.
                index = -1;
                next();
            }
        }, 0);
    }

    private void next() {
        index++;
        // With 2 sources that both fail, index reaches 2 and the run fails. With an empty list it
        // fails on the first call with no errors.
        if (index >= sources.size()) {
            finished = true;
            RequestError error = new RequestError(placeId, new ArrayList<>(errors));
            LogUtils.e("NxAdSDK", "所有广告源均失败 " + error);
            loader.onRequestFail(error);
            return;
        }
        // Captured so the timer and listener below still know which source they belong to after
        // index has moved on.
        final int current = index;
        AdRequestConfigVO vo = sources.get(current);
        // A timeout of 0 or less sets no timer, and the source then ends only through its own
        // callback.
        if (vo.getTimeout() > 0) {
            MainThreadScheduler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The timer is never cancelled. If source 0 loads at 1000 ms with a timeout of
                    // 3000, finished is already true when the timer fires, and fail drops it.
                    fail(current, AdError.ERROR_TIMEOUT);
                }
            }, vo.getTimeout());
        }
        loader.request(vo, new IAggrLoadListener() {
            @Override
            public void _onAdLoaded() {
                // If source 0 timed out and source 1 is now in flight, a late load from source 0
                // compares current 0 with index 1 and is ignored.
                if (finished || current != index) {
                    return;
                }
                finished = true;
                loader.onRequestSuccess();
            }

            @Override
            public void _onAdNotLoaded(AdError adError) {
                fail(current, adError);
            }
        });
    }

    /**
     * Shared by timeouts and load failures. Whichever comes first for the current source moves the
     * run on, and the other finds index changed and returns. A failure reported synchronously from
     * request recurses into next.
     */
    private void fail(int which, AdError adError) {
        if (finished || which != index) {
            return;
        }
        // which equals index here, and index is below sources.size(), so the lookup is in range.
        LogUtils.i("NxAdSDK", placeId + " 广告源 " + sources.get(which).getSource() + " 失败 " + adError);
        errors.add(adError);
        next();
    }
}
