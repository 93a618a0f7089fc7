// Stand-in for the mobius ad core (names as its callers use them): the load result listener.
package a.a.a.a.a.b.d.f;

import java.util.List;

import cn.net.dalralor.mobius.ad.NxAdResponse;

public interface b {
    void onAdLoaded(List<NxAdResponse> list);

    void onNoAd(int code, String msg);
}
