package me.obnonia.rk;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import me.obnonia.rk.R;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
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
        System.out.println(tag + " " + (app.current() == null ? "none" : app.current().getClass().getSimpleName() + app.texts()) + " TOAST=" + ShadowToast.getTextOfLatestToast());
    }

    private android.view.View page() {
        me.obnonia.rk.ui.activity.ExerciseActivity a = (me.obnonia.rk.ui.activity.ExerciseActivity) app.current();
        return a.getFragments().get(a.getLocalPosition()).requireView();
    }

    private boolean shows(String part) {
        for (String t : app.texts()) if (t.contains(part)) return true;
        return false;
    }

    private void await(String part) throws Exception {
        for (int i = 0; i < 40 && !shows(part); i++) { Thread.sleep(100); app.settle(); }
    }

    @Test
    public void explore() throws Exception {
        app.lifecycle = true;
        home("13900000105");
        app.click("fghome_lnzt");
        app.click("案例");
        app.click("2023年上半年 案例分析");
        await("信息化的核心");
        show("E2");
        ((android.widget.EditText) page().findViewById(R.id.fill_input)).setText("信息资源");
        app.settle();
        app.click("ex_next"); tick(600);
        show("E2-fill-submitted");
        app.click("ex_next"); tick(600);
        show("E2-next");
        app.click("ex_collect");
        show("E2-collected");
        app.back();
        app.click("综合");
        app.click("2023年上半年 综合知识");
        await("信息的基本特征");
        app.click("客观性"); tick(600);
        app.click("ex_next"); tick(600);
        app.click("ex_next"); tick(600);
        app.click("2"); tick(600);
        app.click("ex_next"); tick(600);
        app.click("系统分析"); tick(600);
        show("E1-4answers");
        android.content.SharedPreferences prefs = app.current().getSharedPreferences("select_type_new20261031", 0);
        System.out.println("PREFS " + prefs.getAll());
        app.back();
        app.back();
        app.click("fghome_scj");
        show("COLLECT");
        app.click("最近收藏"); await("信息化的核心");
        show("COLLECT-recent");
        app.back();
        app.click("全部收藏"); await("信息化的核心");
        show("COLLECT-all");
        app.back();
        app.click("1.1 信息与信息化"); await("信息化的核心");
        show("COLLECT-layer");
        app.click("ex_collect");
        show("COLLECT-layer-un");
        app.back();
        show("COLLECT-after");
        app.back();
        app.click("fghome_ctb");
        show("WRONG");
        app.click("最近错题"); await("信息的基本特征");
        show("WRONG-recent");
        app.back();
        app.click("1.2 信息系统生命周期"); await("下图表示");
        show("WRONG-layer");
        app.click("1"); 
        Thread.sleep(300);
        tick(600);
        show("WRONG-layer-right");
        app.find("ex_toolbar_back").performClick(); app.settle();
        show("WRONG-dialog");
        app.find("dialog_iscontinue_continue").performClick();
        Thread.sleep(1000);
        app.settle();
        show("WRONG-removed");
        app.back();
        app.click("网络工程师");
        app.click("fghome_lnzt");
        show("HISTORY-none");
    }
}
