package me.obnonia.rk;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PracticeTest {
    private final AppDriver app = new AppDriver();

    private void show(String tag) {
        System.out.println("=== " + tag + " " + app.current().getClass().getSimpleName() + app.texts() + " toast=" + ShadowToast.getTextOfLatestToast());
    }

    private void until(String text) {
        for (int i = 0; i < 60 && app.texts().stream().noneMatch(t -> t.contains(text)); i++) app.settle();
    }

    private void login(String mobile) {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        app.click("fghome_stlx");
        app.type("mobile", mobile);
        app.click("get_code");
        app.type("code", AppTestRunner.server().lastSmsCode(mobile));
        ((CheckBox) app.find("cb_service")).setChecked(true);
        app.settle();
        app.click("tv_login");
    }

    private void step(String steps) {
        try { app.run(steps); } catch (Throwable e) { System.out.println("!!! " + steps + ": " + e.getMessage()); }
        show(steps);
    }

    private void item(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()) {
                android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) d).getListView();
                for (int i = 0; i < list.getCount(); i++) if (text.equals(list.getItemAtPosition(i).toString())) list.performItemClick(null, i, i);
            }
        app.settle();
        show("item " + text);
    }

    private void expand(String chapter) {
        android.view.View v = app.find(chapter);
        while (!(v instanceof android.widget.ExpandableListView)) v = (android.view.View) v.getParent();
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) v;
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        app.settle();
        show("expand " + chapter);
    }

    @Test
    public void explore() {
        System.setProperty("stubserver.verbose", "true");
        login("13900000204");
        expand("第一章 信息化基础");
        step("click:1.2 信息系统生命周期");
        until("题目已加载");
        show("P2");
        step("click:A");
        step("wait:600");
        java.io.File images = new java.io.File(app.current().getCacheDir(), "practice-images");
        System.out.println("IMAGES " + java.util.Arrays.toString(images.list()));
        step("back");
        app.settle();
        show("HOME");
        expand("第一章 信息化基础");
        step("click:我的;click:mine_sz");
        step("click:setting_clear_cache;click:dialog_iscontinue_continue");
        System.out.println("IMAGES " + java.util.Arrays.toString(images.list()));
        System.out.println("CACHE " + me.obnonia.rk.practice.PracticeV2Sync.INSTANCE.getStore().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM question_cache", null));
        step("back;click:首页");
        expand("第一章 信息化基础");
        step("click:1.2 信息系统生命周期");
        until("题目已加载");
        show("AFTER-CLEAR");
        step("click:practice_card");
        step("click:1");
    }
}
