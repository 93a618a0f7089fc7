package me.obnonia.rk;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1000dp")
public class MockTest {
    private final AppDriver app = new AppDriver();

    private void home(String mobile) {
        app.lifecycle = true;
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        app.click("fghome_mnks");
        System.out.println("LOGIN? " + app.current().getClass() + app.texts());
        app.type("mobile", mobile);
        app.click("get_code");
        app.type("code", AppTestRunner.server().lastSmsCode(mobile));
        ((CheckBox) app.find("cb_service")).setChecked(true);
        app.settle();
        app.click("tv_login");
        System.out.println("AFTER LOGIN " + app.current().getClass() + app.texts());
    }

    private void tick(long ms) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        app.settle();
    }

    private void show(String tag) {
        System.out.println(tag + " " + app.current().getClass().getSimpleName() + app.texts());
    }

    private String toast() { return org.robolectric.shadows.ShadowToast.getTextOfLatestToast(); }

    @Test
    public void explore() {
        home("13900000005");
        app.click("fghome_mnks");
        app.click("mockpre_start");
        app.click("永久性"); tick(600);
        show("P2");
        app.back();
        String before = me.obnonia.rk.ui.activity.MockActivity.getInstance().mock.getMockOpenId();
        app.click("dialog_mock_exit_reset");
        app.click("tv_confirm");
        tick(5200);
        show("RESET");
        System.out.println("IDS " + before + " " + me.obnonia.rk.ui.activity.MockActivity.getInstance().mock.getMockOpenId());
        app.click("ex_answersheet");
        show("CARD");
        app.click("close_dialog");
        app.back();
        app.click("dialog_mock_straight_submit");
        show("STRAIGHT");
        app.click("mock_result_check");
        show("REVIEW");
        app.back();
        app.click("iv_banner_pic");
        show("BANNER");
        System.out.println("OUT " + app.outside);
    }
}
