package me.obnonia.rk;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h1000dp")
public class MockTest {
    private final AppDriver app = new AppDriver();

    private void home(String mobile) {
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

    @Test
    public void explore() {
        home("13900000001");
        app.click("fghome_mnks");
        show("PRE");
        app.click("mockpre_start");
        show("MOCK");
        app.click("客观性");
        tick(600);
        show("Q2");
        app.click("通信网络"); app.click("数据中心"); app.click("云计算平台");
        show("Q2b");
        app.click("ex_next"); tick(600);
        show("Q3");
        app.click("系统分析"); tick(600);
        show("Q4");
        app.click("重复性"); tick(600);
        show("Q5");
        app.click("范围"); app.click("进度");
        app.click("ex_next"); tick(600);
        show("Q6");
        app.type("fill_input", "规划分析设计实施运维");
        app.click("ex_answersheet");
        show("CARD");
        app.click("close_dialog");
        app.click("ex_next");
        show("SUBMITCARD");
        app.click("mock_submit");
        show("SUBMITDLG");
        app.click("dialog_mock_exit_continue");
        show("RESULT");
        app.click("mock_result_check");
        show("REVIEW");
        app.back();
        show("BACK");
    }
}
