package me.obnonia.rk;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ExerciseTest {
    private final AppDriver app = new AppDriver();

    private void home(String mobile) {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        app.click("fghome_lnzt");
        app.type("mobile", mobile);
        app.click("get_code");
        app.type("code", AppTestRunner.server().lastSmsCode(mobile));
        ((CheckBox) app.find("cb_service")).setChecked(true);
        app.settle();
        app.click("tv_login");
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
        home("13900000101");
        show("AFTERLOGIN");
        app.click("fghome_lnzt");
        show("HISTORY");
        app.click("2023年上半年 综合知识");
        show("EXAM");
        app.click("A");
        tick(600);
        show("EXAM-Q1-wrong");
        app.click("ex_next"); tick(600);
        show("EXAM-Q2");
        app.click("ex_answersheet");
        show("CARD");
        app.click("close_dialog");
        app.click("ex_cutover");
        show("RECITE");
        app.click("ex_collect");
        show("COLLECTED");
        app.back();
        show("BACK");
        app.back();
        show("BACK2");
        app.click("fghome_ctb");
        show("WRONG");
        app.back();
        app.click("fghome_scj");
        show("COLLECT");
    }
}
