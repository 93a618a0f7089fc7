/*
 * Builds a splash ad with a timeout of 1 and a listener proxy that records the name of each
 * callback. It then loads twice and checks that each load ends in exactly one onTimeout and
 * nothing else.
 */
package cn.net.dalralor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import cn.net.dalralor.mobius.ad.NxAdSplash;
import cn.net.dalralor.mobius.ad.NxAdSplashListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The mobius splash ad, loaded as its aggregate adapter loads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NxAdSplashTest {
    @Test
    public void loadsAgainAfterATimeout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        // The handler returns the boolean from calls.add, which serves the void callbacks; only
        // method names are kept, not arguments.
        NxAdSplashListener listener = (NxAdSplashListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NxAdSplashListener.class}, (proxy, method, args) -> calls.add(method.getName()));
        NxAdSplash splash = new NxAdSplash.Builder().context(app).adContainer(new FrameLayout(app))
                .listener(listener).slotId("slot").timeout(1).build();
        for (int round = 0; round < 2; round++) {
            splash.loadAd(app);
            Thread.sleep(200); // the timeout runs on the splash's timer thread
            // Idling the main looper runs whatever the timer thread posted to it before the next
            // round starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two entries show that a second loadAd on the same object starts a fresh attempt instead
        // of staying finished.
        assertEquals(Arrays.asList("onTimeout", "onTimeout"), calls);
    }
}
