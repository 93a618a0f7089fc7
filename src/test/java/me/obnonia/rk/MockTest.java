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
        home("13900000004");
        app.click("fghome_mnks");
        app.click("mockpre_start");
        app.click("ex_answersheet");
        app.click("6");
        app.type("fill_input", "规划");
        app.click("ex_next");
        app.click("mock_submit");
        show("DLG1");
        app.click("dialog_mock_exit_back");
        show("CANCELLED");
        app.click("ex_next");
        app.click("mock_submit");
        show("DLG2");
        app.click("dialog_mock_exit_back");
        tick(10L * 60 * 1000);
        show("T80");
        app.back();
        app.click("dialog_mock_exit_back");
        app.click("fghome_mnks");
        app.click("dialog_mock_exit_continue");
        tick(1000);
        show("RESUMED");
        app.click("ex_next");
        app.click("mock_submit");
        show("DLG3");
        app.click("dialog_mock_exit_back");
        app.back();
        app.click("dialog_mock_straight_submit");
        show("STRAIGHT");
    }
}
