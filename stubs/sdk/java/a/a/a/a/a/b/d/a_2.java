// Stand-in for the mobius ad core (names as its callers use them): the ad base; with no mobius ad server here, a load answers one placeholder ad on the main thread.
package a.a.a.a.a.b.d;

import android.content.Context;

import java.util.Collections;

import a.a.a.a.a.b.d.f.b;
import cn.net.dalralor.mobius.ad.NxAdResponse;

public abstract class a_2 {
    /** Set to true to make the next load answer "no ad". */
    public static volatile boolean failNext;
    public String slotId;
    public int width, height;
    private b loadListener;

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setAdListener(b listener) {
        loadListener = listener;
    }

    public abstract a.a.a.a.a.a.a.c getSlotParams();

    public void loadAd(Context context) {
        final b listener = loadListener;
        final a.a.a.a.a.a.a.c params = getSlotParams();
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (failNext || params.slotId == null) {
                failNext = false;
                listener.onNoAd(1006, "no ad");
            } else {
                listener.onAdLoaded(Collections.singletonList(new NxAdResponse("AD")));
            }
        });
    }
}
