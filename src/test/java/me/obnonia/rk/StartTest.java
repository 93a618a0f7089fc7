/*
 * Walks the app's first screens through an AppDriver and checks the current activity class, its
 * visible texts and browse mode after each step. click is given both view-id names and visible
 * labels. One test agrees and picks a discipline, one refuses consent and browses, and one starts
 * the launcher activity again inside the running task.
 */
package me.obnonia.rk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.ui.activity.MainActivity;
import me.obnonia.rk.ui.activity.SelectDisciplineActivity;
import me.obnonia.rk.ui.activity.SplashActivity;
import me.obnonia.rk.ui.activity.WelcomeActivity;

/** S1, S2, S4 and the first-run pick of H1: launch, consent or browse, discipline pick, main tabs. */
@RunWith(AppTestRunner.class)
public class StartTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with its own driver.
     */
    private final AppDriver app = new AppDriver();

    @Test
    public void freshInstallAgreesPicksDisciplineAndReachesHomeWithServerSubjects() {
        app.launch();
        assertEquals(WelcomeActivity.class, app.current().getClass());
        app.click("tv_next");
        assertEquals(SelectDisciplineActivity.class, app.current().getClass());
        // This discipline label is only checked to be listed; the test then picks a different one.
        assertTrue(app.texts().contains("计算机技术资格（高级）"));
        app.click("计算机技术资格（中级）");
        assertEquals(MainActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("系统集成项目管理工程师"));
        assertTrue(app.texts().contains("第一章 信息化基础"));
        // Agreeing on the welcome screen must leave browse mode off, unlike the refuse path in the
        // next test.
        assertFalse(AppConfig.isBrowseMode(app.current()));
    }

    @Test
    public void refusingConsentOffersBrowseModeWhichReachesTheTabsAndLeadsBackToConsent() {
        app.launch();
        app.click("tv_refuse");
        app.click("tv_browse_exit");
        // Browse mode is already on before any discipline is picked, so the browse exit itself
        // turns it on.
        assertTrue(AppConfig.isBrowseMode(app.current()));
        app.click("计算机技术资格（高级）");
        assertEquals(MainActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("首页"));
        app.click("iv_browse");
        assertEquals(WelcomeActivity.class, app.current().getClass());
    }

    @Test
    public void launcherStartIntoARunningTaskFinishesAtOnce() {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        // A plain launcher intent, the kind sent when the app icon is tapped while the task is
        // already running.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        org.robolectric.android.controller.ActivityController<SplashActivity> again =
                org.robolectric.Robolectric.buildActivity(SplashActivity.class, launcher);
        // This must be set before setup, so the lifecycle that setup runs already sees a splash
        // that is not the task root.
        org.robolectric.Shadows.shadowOf((Activity) again.get()).setIsTaskRoot(false);
        again.setup();
        assertTrue(again.get().isFinishing());
        app.settle();
        // The earlier MainActivity must still be current after settling, so the second splash took
        // the user nowhere.
        assertEquals(MainActivity.class, app.current().getClass());
    }
}
