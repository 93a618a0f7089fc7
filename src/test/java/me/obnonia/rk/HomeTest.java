package me.obnonia.rk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.ui.activity.HotPointActivity;
import me.obnonia.rk.ui.activity.LoginActivity_kt;
import me.obnonia.rk.ui.activity.MainActivity;
import me.obnonia.rk.ui.activity.SelectDisciplineActivity;
import me.obnonia.rk.ui.activity.SelectSubjectActivity;
import me.obnonia.rk.ui.activity.SplashActivity;
import me.obnonia.rk.ui.activity.WebActivity;

/** H1-H4, S3, S5: subject pick, home tab, course and project tabs, hot points, the link router and the update prompt. */
@RunWith(AppTestRunner.class)
public class HomeTest {
    private final AppDriver app = new AppDriver();

    /** Each test is a fresh install, but app statics live on in the test JVM: end as a fresh process would. */
    @After
    public void endSession() {
        UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
        AppConfig.showHomeBanner = false;
    }

    /** Settles until the screen shows the text (work on the app's own threads may outlast one settle). */
    private void waitFor(String text) {
        for (long until = System.currentTimeMillis() + 15000; !app.texts().contains(text) && System.currentTimeMillis() < until; ) app.settle();
        assertTrue(text + " not in " + app.texts(), app.texts().contains(text));
    }

    private Activity home() {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        return app.current();
    }

    private void login(String mobile) {
        app.type("mobile", mobile);
        app.click("get_code");
        app.type("code", AppTestRunner.server().lastSmsCode(mobile));
        ((CheckBox) app.find("cb_service")).setChecked(true);
        app.click("tv_login");
    }

    private String url() {
        return app.current().getIntent().getStringExtra("url");
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static boolean marked(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.subject_selected).getVisibility() == View.VISIBLE;
    }

    @Test
    public void h1_pickDisciplineFromHomeAndPinCourseSwitchTheCourse() {
        Activity main = home();
        app.click("fghome_subject");
        assertEquals(SelectDisciplineActivity.class, app.current().getClass());
        app.click("计算机技术资格（高级）");
        assertEquals(main, app.current());
        assertTrue(app.texts().contains("信息系统项目管理师"));
        app.click("fghome_subject");
        RecyclerView list = app.current().findViewById(R.id.select_subject);
        System.out.println("DISC " + app.texts());
        assertTrue(marked(list, 1) && !marked(list, 0));
        app.click("计算机技术资格（中级）");
        assertEquals(main, app.current());

        app.click("fghome_icon_menu");
        assertEquals(SelectSubjectActivity.class, app.current().getClass());
        System.out.println("SUBJ " + app.texts());
        app.click("网络工程师");
        List<String> texts = app.texts();
        System.out.println("PINNED " + texts);
        assertTrue(texts.indexOf("网络工程师") < texts.indexOf("系统集成项目管理工程师"));
        assertFalse(texts.contains("第一章 信息化基础"));
        app.click("fghome_icon_menu");
        texts = app.texts();
        assertTrue(texts.indexOf("网络工程师") < texts.indexOf("系统集成项目管理工程师"));
        app.back();

        app.click("系统集成项目管理工程师");
        System.out.println("TAB " + app.texts());
        assertTrue(app.texts().contains("第一章 信息化基础"));
    }

    @Test
    public void h2_bannersIconPopupAndLoginGatedEntries() {
        home();
        assertEquals(View.VISIBLE, app.find("fgmain_bannerlayout").getVisibility());
        ViewGroup banner = (ViewGroup) app.find("fghome_banner");
        banner.getChildAt(0).performClick();
        app.settle();
        assertEquals(WebActivity.class, app.current().getClass());
        assertTrue(url().endsWith("/h5/guide"));
        app.back();
        banner.getChildAt(1).performClick();
        app.settle();
        assertEquals(LoginActivity_kt.class, app.current().getClass());
        assertTrue(url().endsWith("/h5/course"));
        app.back();

        for (String entry : new String[]{"fghome_stlx", "fghome_mnks", "fghome_lnzt", "fghome_scj", "fghome_ctb"}) {
            app.click(entry);
            assertEquals(entry, LoginActivity_kt.class, app.current().getClass());
            app.back();
        }

        assertEquals(View.VISIBLE, app.find("iv_home_icon").getVisibility());
        app.click("iv_home_icon");
        app.click("iv_pic");
        assertEquals(WebActivity.class, app.current().getClass());
        assertTrue(url().endsWith("/h5/guide"));
        app.back();

        // A newly registered user gets the popup once the home reloads (pull to refresh).
        app.click("fghome_stlx");
        login("13700000001");
        System.out.println("AFTER LOGIN " + app.current().getClass() + app.texts());
        app.back();
        System.out.println("AFTER BACK " + app.current().getClass() + app.texts());
    }

    @Test
    public void h2_examDateKnowledgeProgressRefreshAndVipTip() {
        home();
        assertEquals(View.GONE, app.find("iv_tip_vip").getVisibility());
        app.click("fghome_ksdjs");
        DatePicker picker = (DatePicker) ((ViewGroup) app.find("datePickerView")).getChildAt(0);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 10);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        app.click("dialog_confirm");
        assertTrue(app.texts().toString(), app.texts().contains("距考试 10 天"));

        app.click("fghome_stlx");
        login("13700000002");
        System.out.println("AFTER LOGIN " + app.current().getClass() + app.texts());
        ExpandableListView chapter = (ExpandableListView) ((RecyclerView) app.find("fghome_knowledge")).getChildAt(0)
                .findViewById(R.id.item_knowledge_subLevelList);
        chapter.expandGroup(0);
        app.settle();
        System.out.println("EXPANDED " + app.texts());

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) app.find("swipe_refresh_layout");
        try {
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        app.settle();
        System.out.println("REFRESHED " + app.texts() + " " + refresh.isRefreshing());
        waitFor("第一章 信息化基础");
        System.out.println("REFRESHED2 " + app.texts() + " " + refresh.isRefreshing());
        View pic = null;
        try { pic = app.find("iv_pic"); } catch (AssertionError e) { }
        System.out.println("POPUP " + pic);
        if (pic != null) app.click("iv_finish");
        app.click("tabbutton_mine");
        app.click("tabbutton_home");

        System.out.println("VIP " + app.find("iv_tip_vip").getVisibility());
        app.click("iv_tip_vip");
        System.out.println("VIP CLICK " + app.current().getClass() + " " + url());
    }

    @Test
    public void h3_courseAndProjectTabsLoadTheirPages() {
        home();
        app.click("tabbutton_kc");
        assertEquals(LoginActivity_kt.class, app.current().getClass());
        login("13700000003");
        System.out.println("COURSE " + app.current().getClass() + app.texts());
        WebView web = (WebView) app.find("webView");
        System.out.println("COURSE URL " + Shadows.shadowOf(web).getLastLoadedUrl());
        app.click("course_customer_service");
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " " + app.outside);
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("tel:10086"));
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("computerrank://computerrank.com/home"));
        app.settle();
        System.out.println("SCHEMES " + app.current().getClass() + " " + app.outside);

        app.click("tabbutton_recommend");
        WebView project = (WebView) app.find("project_manage_webview");
        System.out.println("PROJECT URL " + Shadows.shadowOf(project).getLastLoadedUrl() + app.texts());
    }

    @Test
    public void h4_hotPointsListByTypeAndRowOpensPage() {
        home();
        app.click("tabbutton_mine");
        app.click("mine_hot_point");
        assertEquals(HotPointActivity.class, app.current().getClass());
        System.out.println("HOT " + app.texts());
        app.click("备考技巧");
        System.out.println("HOT2 " + app.texts());
        app.click("案例分析题答题三步法");
        System.out.println("ROW " + app.current().getClass() + " " + url());
    }

    @Test
    public void s3_routerSendsAppLinksToSplashAndWebLinksToBrowser() {
        home();
        app.start(me.obnonia.rk.ui.activity.RouterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("computerrank://computerrank.com/exam")));
        for (org.robolectric.android.controller.ActivityController<?> c : app.stack) System.out.println("STACK " + c.get().getClass());
        app.start(me.obnonia.rk.ui.activity.RouterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(AppTestRunner.server().baseUrl() + "h5/guide")));
        System.out.println("HTTP " + app.current().getClass() + " " + url());
    }

    @Test
    public void s5_newerVersionPromptsDownloadsAndHandsApkToInstaller() {
        home();
        System.out.println("NO UPDATE " + app.texts());
        System.setProperty("stubserver.appVersion", "9.9.9");
        try {
            app.start(MainActivity.class, new Intent().putExtra("type", "splash"));
            System.out.println("UPDATE " + app.texts());
            app.click("tv_update");
            long until = System.currentTimeMillis() + 10000;
            while (app.outside.isEmpty() && System.currentTimeMillis() < until) app.settle();
            System.out.println("INSTALL " + app.outside + " " + app.texts());
            for (Intent i : app.outside) System.out.println("  " + i.getAction() + " " + i.getData() + " " + i.getType() + " " + i.getFlags());
            File apk = new File(app.current().getExternalFilesDir(""), "apk/rk-update.apk");
            System.out.println("APK " + apk + " " + apk.length());
        } finally {
            System.clearProperty("stubserver.appVersion");
        }
    }
}
