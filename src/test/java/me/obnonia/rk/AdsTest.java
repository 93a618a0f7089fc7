/*
 * Runs the app's ad rules end to end: each test logs in through the UI with AppDriver, then walks
 * screens and checks whether a view whose whole text is AD is showing. The runner gives each test
 * a class loader where AdvertTimeManager follows the looper clock, so app.advance can move ad
 * spacing and no-ad windows forward. The server from AppTestRunner can switch a user's equity card
 * on. One test calls the ad managers' singletons directly, switching users without the UI.
 */
package me.obnonia.rk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTAdSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.bean.oldbeans.UserInfoBean;
import me.obnonia.rk.practice.SequentialPracticeV2Activity;
import me.obnonia.rk.ui.activity.ExerciseActivity;
import me.obnonia.rk.ui.activity.MainActivity;
import me.obnonia.rk.ui.activity.MockActivity;
import me.obnonia.rk.ui.activity.SplashActivity;
import me.obnonia.rk.util.AdvertTimeManager;
import me.obnonia.rk.util.EquityCardManager;

/** D1-D4: splash, interstitial and reward ads through ADManager, the no-ad window, the equity card and the fallback provider. */
@RunWith(AdsTest.Runner.class)
public class AdsTest {
    /** AdvertTimeManager reads the test clock (app.advance moves its windows on); for methods named withoutAdSdk*, the
     * app's class loader can't load LegacyAdProvider, as in a build without the ad SDK. */
    public static class Runner extends AppTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /**
         * Starts from AppTestRunner's configuration, so the stubserver package and the runner stay
         * shared with the tests. The method name is checked for each test.
         */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedClass("me.obnonia.rk.util.AdvertTimeManager");
            // Matched by name prefix, so in this class only
            // withoutAdSdkEveryAdPathGoesOnWithoutAds runs without the provider.
            if (method.getName().startsWith("withoutAdSdk")) b.doNotAcquireClass("me.obnonia.rk.util.ad.LegacyAdProvider");
            return b.build();
        }
    }

    /**
     * Has to match a shown text exactly, trailing spaces included, because texts() returns whole
     * strings and List.contains compares them with equals.
     */
    private static final String Q1 = "1. 信息的基本特征不包括（ ）。  ";
    /**
     * Building a driver destroys the screens an earlier test left alive and clears the stored
     * user.
     */
    private final AppDriver app = new AppDriver();

    /** A fresh process: no user left by another test; the app's clock at today (the rules count local days). */
    @Before
    public void freshSession() {
        // Covered screens are paused and stopped and come back on back(), so a return to home runs
        // the app's restart and resume code as on a device.
        app.lifecycle = true;
        UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
        SystemClock.setCurrentTimeMillis(new java.util.Date().getTime());
    }

    /**
     * Taps through the guide and the exam choice, then the mock tab, where AppDriver.login expects
     * to find the login screen.
     */
    private void login(String mobile) {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        app.click("fghome_mnks");
        app.login(mobile);
    }

    /**
     * True only for a view or shown dialog whose entire text equals AD.
     */
    private boolean ad() {
        return app.texts().contains("AD");
    }

    /**
     * Checks that the paper opened on its first question, so a later ad check is made on the
     * exercise screen.
     */
    private void exam(String name) {
        app.click(name);
        assertEquals(ExerciseActivity.class, app.current().getClass());
        assertTrue(app.texts().contains(Q1));
    }

    @Test
    public void loggedInLaunchShowsTheSplashAdThenHome() {
        login("13700000101");
        app.launch();
        assertEquals(SplashActivity.class, app.current().getClass());
        assertEquals(1, ((ViewGroup) app.find("rl_ad")).getChildCount()); // the ad placeholder
        // 5000 ms lets the splash run out and move on to home.
        app.advance(5000);
        assertEquals(MainActivity.class, app.current().getClass());
        // The next ad load fails, and the launch must still end on home instead of staying on the
        // splash.
        GDTAdSdk.failNext = true;
        app.launch();
        assertEquals(MainActivity.class, app.current().getClass());
    }

    @Test
    public void enteringExercisesShowsTheInterstitialByTheRules() {
        String mobile = "13700000102";
        login(mobile);
        app.click("fghome_lnzt");
        exam("2023年上半年 综合知识");
        assertFalse(ad()); // the day's first entry
        app.back();
        // The day's second entry with no earlier interstitial shows one.
        exam("2022年下半年 综合知识");
        assertTrue(ad());
        app.advance(5000);
        assertFalse(ad());
        app.back();
        exam("2023年上半年 综合知识");
        assertFalse(ad()); // under three minutes since the last one
        app.back();
        app.back();
        app.advance(180000);
        app.click("fghome_stlx");
        // The ad can come after a delay, so this polls up to 20 times at 500 ms, up to 10 s on the
        // app's clock.
        for (int i = 0; i < 20 && !ad(); i++) app.advance(500);
        assertEquals(SequentialPracticeV2Activity.class, app.current().getClass());
        assertTrue(ad());
        app.advance(5000);
        app.back();
        AppTestRunner.server().setCardOpen(mobile, true);
        app.launch();
        assertEquals(MainActivity.class, app.current().getClass()); // no splash ad with the card
        // Another 180000 ms puts spacing past its limit, so only the card can explain the missing
        // ad.
        app.advance(180000);
        app.click("fghome_lnzt");
        exam("2023年上半年 综合知识");
        assertFalse(ad());
    }

    @Test
    public void rewardAdGatesTheMockAndTheExitAdGrantsNoAdTime() {
        login("13700000103");
        app.click("fghome_mnks");
        app.click("mockpre_start"); // the day's first mock needs no ad
        assertEquals(MockActivity.class, app.current().getClass());
        app.back();
        app.click("dialog_mock_exit_reset");
        app.click("tv_confirm");
        // Closing the ad before its reward gives no retake, and the app returns to home.
        app.click("AD"); // closed before the reward
        assertEquals(MainActivity.class, app.current().getClass());
        app.click("fghome_mnks");
        app.click("mockpre_start");
        // The day's second mock asks for a reward ad before it starts.
        app.click("tv_confirm");
        assertTrue(ad());
        app.advance(5000);
        assertEquals(MockActivity.class, app.current().getClass());
        app.advance(31 * 60000);
        app.back();
        app.click("dialog_mock_exit_watch_ad");
        app.advance(5000);
        // Watching the exit ad starts a no-ad window, and the launch and the continued paper below
        // show no ad.
        assertEquals(MainActivity.class, app.current().getClass()); // paper suspended
        app.launch();
        assertEquals(MainActivity.class, app.current().getClass()); // no splash ad in the window
        app.click("fghome_mnks");
        app.click("dialog_mock_exit_continue");
        assertFalse(app.texts().contains("观看视频"));
        assertTrue(app.texts().contains(Q1));
    }

    @Test
    public void noAdWindowCardFirstOpenAndSpacingCountPerUser() {
        AdvertTimeManager ads = AdvertTimeManager.INSTANCE;
        EquityCardManager card = EquityCardManager.INSTANCE;
        user("a0a0");
        ads.generateNoAdvertTime();
        card.saveUserOpenEquityCard();
        ads.recordInterstitialShown();
        assertTrue(ads.isTodayFirstOpenHistory() && ads.isTodayFirstOpenMockPre());
        assertTrue(ads.isNoAdvertTime() && card.isOpenEquityCard());
        assertFalse(ads.shouldShowInterstitialOnEnter() || ads.isTodayFirstOpenHistory() || ads.isTodayFirstOpenMockPre());
        user("b0b0");
        // User b sees none of user a's window, card or spacing.
        assertFalse(ads.isNoAdvertTime() || card.isOpenEquityCard());
        assertTrue(ads.shouldShowInterstitialOnEnter() && ads.isTodayFirstOpenHistory());
        user("a0a0");
        // Three minutes after the last interstitial, spacing allows another, while a's no-ad
        // window is still open.
        app.advance(3 * 60000);
        assertTrue(ads.isNoAdvertTime() && ads.shouldShowInterstitialOnEnter());
        // That is 30 minutes plus 1 ms after generateNoAdvertTime in total, and the window has
        // closed by then.
        app.advance(27 * 60000 + 1);
        assertFalse(ads.isNoAdvertTime());
    }

    /**
     * Stores a user locally with no server login, so the managers read a different current user.
     */
    private static void user(String openid) {
        UserInfoBean bean = new UserInfoBean();
        bean.setOpenid(openid);
        bean.setToken("t-" + openid);
        UserInfo.writeUserInfo(RuntimeEnvironment.getApplication(), bean);
    }

    @Test
    public void withoutAdSdkEveryAdPathGoesOnWithoutAds() {
        login("13700000104");
        app.launch();
        assertEquals(MainActivity.class, app.current().getClass());
        app.click("fghome_lnzt");
        exam("2023年上半年 综合知识");
        app.back();
        exam("2022年下半年 综合知识");
        assertFalse(ad());
        app.back();
        app.back();
        app.click("fghome_mnks");
        app.click("mockpre_start");
        app.back();
        app.click("dialog_mock_exit_reset");
        app.click("tv_confirm"); // no ad to watch: the retake goes on
        assertEquals(MockActivity.class, app.current().getClass());
        assertTrue(app.texts().contains(Q1));
        app.back();
        // With no ad to show, the exit still goes home.
        app.click("dialog_mock_exit_watch_ad");
        assertEquals(MainActivity.class, app.current().getClass());
        app.click("fghome_mnks"); // no ad-free time was granted: continuing asks for an ad again
        app.click("dialog_mock_exit_continue");
        app.click("tv_confirm");
        assertTrue(app.texts().contains(Q1));
    }
}
