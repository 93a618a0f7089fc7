package me.obnonia.rk;

import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import me.obnonia.rk.baseapp.UserInfo;

@RunWith(AdsTest.Runner.class)
public class AdsTest {
    /** For methods named withoutAdSdk*, the app's class loader cannot load LegacyAdProvider, as in a build without the ad SDK. */
    public static class Runner extends AppTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
            if (method.getName().startsWith("withoutAdSdk")) b.doNotAcquireClass("me.obnonia.rk.util.ad.LegacyAdProvider");
            return b.build();
        }
    }

    private final AppDriver app = new AppDriver();

    @Before
    public void freshSession() {
        app.lifecycle = true;
        UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
        android.os.SystemClock.setCurrentTimeMillis(new java.util.Date().getTime());
    }

    private void login(String mobile) {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        app.click("fghome_mnks");
        app.type("mobile", mobile);
        app.click("get_code");
        app.type("code", AppTestRunner.server().lastSmsCode(mobile));
        ((CheckBox) app.find("cb_service")).setChecked(true);
        app.settle();
        app.click("tv_login");
    }

    private void show(String tag) {
        System.out.println(tag + " " + app.current().getClass().getSimpleName() + app.texts() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void d2() {
        login("13700000012");
        app.click("fghome_stlx");
        show("PRACTICE1");
        for (int k = 0; k < 5 && app.texts().contains("正在加载题目…"); k++) app.advance(1000);
        show("PRACTICE1b");
        app.back();
        show("BACK");
        app.click("fghome_lnzt");
        app.click("2023年上半年 综合知识");
        show("EXAM1");
        app.advance(5000);
        show("EXAM1+5");
        app.back();
        app.click("2022年下半年 综合知识");
        show("EXAM2");
        app.back();
        app.back();
        show("BACKBACK");
        app.advance(180000);
        app.click("fghome_stlx");
        for (int k = 0; k < 5 && app.texts().contains("正在加载题目…"); k++) app.advance(1000);
        show("PRACTICE2");
        app.advance(5000);
        show("PRACTICE2+5");
    }

    @Test
    public void d3() {
        login("13700000013");
        app.click("fghome_mnks");
        app.click("mockpre_start");
        show("MOCK");
        app.back();
        app.click("dialog_mock_exit_reset");
        show("RESETDLG");
        app.click("tv_confirm");
        show("AD");
        app.click("AD");
        show("DISMISSED");
        app.click("fghome_mnks");
        app.click("mockpre_start");
        show("STARTDLG");
        app.click("tv_confirm");
        show("AD2");
        app.advance(5000);
        show("REWARDED");
        app.advance(31 * 60000);
        show("31MIN");
        app.back();
        app.click("dialog_mock_exit_watch_ad");
        show("AD3");
        app.advance(5000);
        show("RENEWED");
        app.launch();
        show("RELAUNCH");
        app.click("fghome_mnks");
        show("PRE3");
        app.click("dialog_mock_exit_continue");
        show("CONT3");
    }

    @Test
    public void withoutAdSdkEveryPathGoesOn() {
        login("13700000004");
        app.launch();
        show("LAUNCH");
        app.click("fghome_lnzt");
        app.click("2023年上半年 综合知识");
        show("EXAM1");
        app.back();
        app.click("2023年上半年 案例分析");
        show("EXAM2");
        app.back();
        app.back();
        app.click("fghome_mnks");
        app.click("mockpre_start");
        show("MOCK");
        app.back();
        app.click("dialog_mock_exit_reset");
        show("RESETDLG");
        app.click("tv_confirm");
        show("RESET");
        app.back();
        app.click("dialog_mock_exit_watch_ad");
        show("EXIT");
    }
}
