/*
 * Drives the open-screen module end to end. start runs the host's application hook, builds the
 * activity and waits for an ad view in the container. Each test then checks the skip countdown or
 * the fallback from one ad source to the next. Two shared statics, the placement config for SLOT
 * and the TTAdSdk failure flag, decide which source loads, so reset clears them after every test.
 */
package cn.net.dalralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.net.dalralor.adsdk.models.AdRequestConfigVO;
import cn.net.dalralor.adsdk.remote.PlacementConfigService;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.quavavo.moduleopenscreen.MainActivity;
import com.quavavo.moduleopenscreen.OpenScreenDelegate;
import com.quavavo.moduleopenscreen.R;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/** The APICloud host's part: the module's delegate at app start, then its splash screen, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenScreenSplashTest {
    /**
     * One slot key is used both for the placement config and for each configured source.
     */
    private static final String SLOT = "YOUR_SPLASH_SLOT_ID";

    /**
     * These statics survive between tests in one process; if left set, they would change which
     * source the next test loads.
     */
    @After
    public void reset() {
        PlacementConfigService.set(SLOT, null);
        TTAdSdk.failNext = false;
    }

    @Test
    public void splashShowsTicksAndFinishes() throws Exception {
        MainActivity activity = start();
        TextView skip = activity.findViewById(R.id.tv_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // The skip text starts at 5 seconds.
        assertEquals(activity.getString(R.string.splash_skip_text, 5), skip.getText().toString());
        // After 2.1 s, two one-second ticks have passed, so the text reads 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(activity.getString(R.string.splash_skip_text, 3), skip.getText().toString());
        assertFalse(activity.isFinishing());
        // Four more seconds bring the total to 6.1 s, past the 5 s countdown, so the activity
        // finishes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedSourceFallsThroughToNext() throws Exception {
        // Two sources in order, each with a 3000 ms budget: csj first, then mobius.
        PlacementConfigService.set(SLOT, Arrays.asList(new AdRequestConfigVO("csj", SLOT, 3000), new AdRequestConfigVO("mobius", SLOT, 3000)));
        // Makes the next csj load fail, so the splash has to move on to the second source.
        TTAdSdk.failNext = true;
        MainActivity activity = start();
        // The flag reads false after it has been consumed, which shows that the csj source was
        // actually tried.
        assertFalse("the csj source was asked and failed", TTAdSdk.failNext);
        View ad = ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0);
        // The mobius ad view is recognised by its solid background color.
        assertEquals(Color.rgb(0x33, 0x99, 0x66), ((ColorDrawable) ad.getBackground()).getColor());
        // Skip ends the splash at once instead of waiting for the countdown.
        activity.findViewById(R.id.tv_skip).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Initialises the module as the host does, opens its screen and runs the main looper until an ad is in the container. */
    private static MainActivity start() throws InterruptedException {
        new OpenScreenDelegate().onApplicationCreate(RuntimeEnvironment.getApplication(), new AppInfo());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.ad_container);
        // The splash polls for the placement config on a timer thread, so give it real time as well.
        for (int i = 0; i < 250 && container.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one child is required. The loop stops at the first child, so 0 here means no ad
        // arrived within about 5 s (250 × 20 ms).
        assertEquals(1, container.getChildCount());
        return activity;
    }
}
