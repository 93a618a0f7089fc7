package me.obnonia.rk;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: boots the app from its launcher under Robolectric against the server stand-in, takes the
 * steps given in -Dsteps (see AppDriver.run), prints the screen it rests on and saves target/screen.png. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        AppDriver app = new AppDriver();
        app.lifecycle = true;
        app.launch();
        app.run(System.getProperty("steps", ""));
        Activity activity = app.current();
        System.out.println("=== resumed: " + (activity == null ? "none" : activity.getClass().getName()));
        if (activity == null) return;
        for (String text : app.texts()) System.out.println("  | " + text);
        System.out.println("=== screen: " + app.screenshot("screen").getAbsolutePath());
    }
}
