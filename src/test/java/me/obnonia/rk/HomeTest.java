/*
 * Drives the home flow of a fresh install through AppDriver. Each test reaches home through home()
 * via the guide and the exam pick, then covers the discipline and course pickers, banners, the
 * home icon and popup, the exam date, the course and project web tabs, hot points, the link router
 * and the update prompt. The helpers fill gaps the driver leaves: waitUntil() settles in a loop,
 * popup() scans shown dialogs, pull() runs a refresh listener by reflection, and request() builds
 * a request to hand to a WebViewClient. endSession() logs out and resets the banner flag after
 * each test.
 */
package me.obnonia.rk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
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
import me.obnonia.rk.ui.activity.RouterActivity;
import me.obnonia.rk.ui.activity.SelectDisciplineActivity;
import me.obnonia.rk.ui.activity.SelectSubjectActivity;
import me.obnonia.rk.ui.activity.SplashActivity;
import me.obnonia.rk.ui.activity.WebActivity;

/** H1-H4, S3, S5: subject pick, home tab, course and project tabs, hot points, the link router and the update prompt. */
@RunWith(AppTestRunner.class)
public class HomeTest {
    private final AppDriver app = new AppDriver();

    {
        // Set in an instance initializer, so every test has it on before its first launch().
        app.lifecycle = true;
    }

    /** Each test is a fresh install, but app statics live on in the test JVM: end as a fresh process would. */
    @After
    public void endSession() {
        UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
        // The banner flag is a static as well, so it is put back to false for the next test.
        AppConfig.showHomeBanner = false;
    }

    /** Settles until the screen shows the text (work on the app's own threads may outlast one settle). */
    private void waitFor(String text) {
        // Used where the screen fills from work on other threads, such as the chapter list after a
        // course change.
        waitUntil(text, () -> app.texts().contains(text));
    }

    private void waitUntil(String what, java.util.function.BooleanSupplier done) {
        // Settles in a loop until the check passes or 15 seconds pass. The assert then checks once
        // more and, on failure, prints what was awaited with every text on screen.
        for (long until = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < until; ) app.settle();
        assertTrue(what + ": " + app.texts(), done.getAsBoolean());
    }

    private boolean popup() {
        // The shown-dialogs list can hold dialogs shown earlier, so one counts as the popup only
        // if it is still showing and holds the picture view.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.iv_pic) != null) return true;
        return false;
    }

    private boolean opened(int from, Class<?> screen) {
        // Only activities pushed at or after index from are checked, so one already on the stack
        // before the action does not count.
        for (int i = from; i < app.stack.size(); i++) if (screen.isInstance(app.stack.get(i).get())) return true;
        return false;
    }

    private Activity home() {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        // The screen reached after the exam pick, which later steps compare against to see home
        // come back.
        return app.current();
    }

    private String url() {
        // Web and login screens both carry the page url in this extra, so it also shows where a
        // login-gated link will go.
        return app.current().getIntent().getStringExtra("url");
    }

    private static WebResourceRequest request(String url) {
        // Enough for shouldOverrideUrlLoading: a main-frame GET with a gesture and no redirect.
        // The headers are null.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** The refresh layout that holds the view (each tab page has its own). */
    private static SwipeRefreshLayout refreshOf(View inside) {
        while (!(inside instanceof SwipeRefreshLayout)) inside = (View) inside.getParent();
        // Walks up the parents until a refresh layout is reached, so the view must sit inside one.
        return (SwipeRefreshLayout) inside;
    }

    /** Pulls to refresh: runs the listener the page set, as the finished gesture does. */
    private static void pull(View inside) {
        SwipeRefreshLayout layout = refreshOf(inside);
        try {
            // The listener is private in SwipeRefreshLayout, so reflection reads it and calls
            // onRefresh directly. The spinner is not shown unless the caller sets it first.
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than pulling nothing.
            throw new AssertionError(e);
        }
    }

    private static boolean marked(RecyclerView list, int row) {
        // Row is an index among the list's children on screen, and it counts as marked when its
        // selected view is visible.
        return list.getChildAt(row).findViewById(R.id.subject_selected).getVisibility() == View.VISIBLE;
    }

    @Test
    public void h1_pickDisciplineFromHomeAndPinCourseSwitchTheCourse() {
        Activity main = home();
        app.click("fghome_subject");
        assertEquals(SelectDisciplineActivity.class, app.current().getClass());
        app.click("计算机技术资格（高级）");
        // Picking a discipline returns to the same home activity, not a new one, and shows the new
        // exam's course.
        assertEquals(main, app.current());
        assertTrue(app.texts().contains("信息系统项目管理师"));
        app.click("fghome_subject");
        // Reopening the picker marks the second row, the one just picked, and not the first.
        assertTrue(marked(app.current().findViewById(R.id.select_subject), 1));
        assertFalse(marked(app.current().findViewById(R.id.select_subject), 0));
        app.click("计算机技术资格（中级）");
        assertEquals(main, app.current());

        app.click("fghome_icon_menu");
        assertEquals(SelectSubjectActivity.class, app.current().getClass());
        app.click("网络工程师");
        List<String> texts = app.texts();
        // The picked course is listed ahead of the earlier one, and its home has no chapters.
        assertTrue(texts.indexOf("网络工程师") < texts.indexOf("系统集成项目管理工程师"));
        assertFalse(texts.contains("第一章 信息化基础"));
        app.click("fghome_icon_menu");
        texts = app.texts();
        // The picker lists it first too, so the pick stays pinned at the top.
        assertTrue(texts.indexOf("网络工程师") < texts.indexOf("系统集成项目管理工程师"));
        app.back();

        app.click("系统集成项目管理工程师");
        // Going back to the first course brings its chapters back, once loaded.
        waitFor("第一章 信息化基础");

        me.obnonia.rk.baseapp.BaseApplication.getInstance().getGlobalViewModel().setSubjectList(new java.util.ArrayList<>()); // an exam without courses
        app.click("fghome_icon_menu");
        assertEquals(SelectSubjectActivity.class, app.current().getClass());
    }

    @Test
    public void h2_bannersIconAndPopupOpenLinksOrAskForLogin() {
        home();
        // The banner is visible before login.
        assertEquals(View.VISIBLE, app.find("fgmain_bannerlayout").getVisibility());
        ViewGroup banner = (ViewGroup) app.find("fghome_banner");
        banner.getChildAt(0).performClick();
        app.settle();
        assertEquals(WebActivity.class, app.current().getClass());
        // The first banner opens its page directly in the web screen.
        assertTrue(url().endsWith("/h5/guide"));
        app.back();
        banner.getChildAt(1).performClick();
        app.settle();
        // The second banner needs login, and the login screen carries the page it will open.
        assertEquals(LoginActivity_kt.class, app.current().getClass());
        assertTrue(url().endsWith("/h5/course"));
        app.back();
        // While logged out, each of these five home entries leads to login and back.
        for (String entry : new String[]{"fghome_stlx", "fghome_mnks", "fghome_lnzt", "fghome_scj", "fghome_ctb"}) {
            app.click(entry);
            assertEquals(entry, LoginActivity_kt.class, app.current().getClass());
            app.back();
        }

        assertEquals(View.VISIBLE, app.find("iv_home_icon").getVisibility());
        app.click("iv_home_icon");
        // The home icon opens a dialog whose picture opens the guide page.
        app.click("iv_pic");
        assertEquals(WebActivity.class, app.current().getClass());
        assertTrue(url().endsWith("/h5/guide"));
        app.back();

        // A newly registered user gets the popup when the home reloads; once closed it does not come back.
        app.click("fghome_stlx");
        app.login("13700000001");
        // The pull goes through the chapter list's own refresh layout.
        pull(app.find("fghome_knowledge"));
        waitUntil("popup", this::popup);
        app.click("iv_finish");
        assertEquals(View.VISIBLE, app.find("iv_home_icon").getVisibility());
        pull(app.find("fghome_knowledge"));
        // Waits for the second refresh to end, so its reload has finished before checking that no
        // popup came.
        waitUntil("refreshed", () -> !refreshOf(app.find("fghome_knowledge")).isRefreshing());
        assertFalse(popup());
    }

    @Test
    public void h2_examDateKnowledgeProgressAndVipTip() {
        home();
        // The VIP tip shows only once a user is logged in.
        assertEquals(View.GONE, app.find("iv_tip_vip").getVisibility());
        app.click("fghome_stlx");
        app.login("13700000002");
        assertEquals(View.VISIBLE, app.find("iv_tip_vip").getVisibility());

        app.click("fghome_ksdjs");
        // The date picker is the first child of its container view.
        DatePicker picker = (DatePicker) ((ViewGroup) app.find("datePickerView")).getChildAt(0);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 10);
        // A date 10 days from today makes the countdown read 10.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        app.click("dialog_confirm");
        assertTrue(app.texts().contains("距考试 10 天"));
        // The date is kept per exam; the chapters of the other exam's course replace these.
        app.click("fghome_subject");
        app.click("计算机技术资格（高级）");
        // The other exam has no date of its own, so it shows the set-date prompt.
        assertTrue(app.texts().contains("设置考试时间"));
        waitUntil("chapters gone", () -> !app.texts().contains("第一章 信息化基础"));
        app.click("fghome_subject");
        app.click("计算机技术资格（中级）");
        // Switching back restores this exam's countdown.
        assertTrue(app.texts().contains("距考试 10 天"));

        waitFor("第一章 信息化基础");
        ((ExpandableListView) ((RecyclerView) app.find("fghome_knowledge")).getChildAt(0)
                .findViewById(R.id.item_knowledge_subLevelList)).expandGroup(0);
        app.settle();
        List<String> texts = app.texts();
        int row = texts.indexOf("1.1 信息与信息化");
        // A section row reads title, progress label, done count, total and percent in that order:
        // 0 of 3 done gives 0%.
        assertEquals(List.of("1.1 信息与信息化", "进度 ", "0", "/3", "0%"), texts.subList(row, row + 5));

        app.click("iv_tip_vip");
        assertEquals(WebActivity.class, app.current().getClass());
        // The card page gets the user's open id in its query.
        assertTrue(url().contains("/h5/card?userOpenId="));
    }

    @Test
    public void h3_courseAndProjectTabsLoadTheirPagesWithRefreshServiceAndSchemes() {
        home();
        app.click("tabbutton_kc");
        // The course tab needs login.
        assertEquals(LoginActivity_kt.class, app.current().getClass());
        app.login("13700000003");
        WebView web = (WebView) app.find("webView");
        String openid = UserInfo.getUserInfo(app.current()).getOpenid();
        // The course page url is built from the stub server's base, with the open id as uid.
        assertEquals(AppTestRunner.server().baseUrl() + "h5/course?uid=" + openid, Shadows.shadowOf(web).getLastLoadedUrl());
        // A blank page is loaded first, so the check after the pull shows the course url was
        // loaded again.
        web.loadUrl("about:blank");
        pull(web);
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().endsWith("uid=" + openid));
        app.click("course_customer_service");
        // The service button answers with a toast and not a new screen.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请添加值班老师QQ"));
        // A tel: link is taken over by the client (true); an http link is left for the WebView to
        // load (false).
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("tel:10086")));
        assertFalse(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("http://127.0.0.1/h5/x")));
        app.settle();
        // The dial intent is the first one the driver saw leave the app.
        assertEquals(Intent.ACTION_DIAL, app.outside.get(0).getAction());

        app.click("tabbutton_recommend");
        WebView project = (WebView) app.find("project_manage_webview");
        assertEquals(AppTestRunner.server().baseUrl() + "h5/project", Shadows.shadowOf(project).getLastLoadedUrl());
        pull(app.find("project_manage_swipe"));
        // The project page's refresh reloads the page once instead of loading its url again.
        assertEquals(1, Shadows.shadowOf(project).getReloadInvocations());
        // The stack size before the link marks where activities it starts would appear.
        int before = app.stack.size();
        assertTrue(Shadows.shadowOf(project).getWebViewClient().shouldOverrideUrlLoading(project, request("computerrank://computerrank.com/home")));
        app.settle();
        // An app-scheme link from the project page starts the splash screen.
        assertTrue(opened(before, SplashActivity.class));
    }

    @Test
    public void h3_courseRefreshEndsWithItsPageAndLinksToAppsNotInstalledAreDropped() {
        home();
        app.click("tabbutton_kc");
        app.login("13700000004");
        WebView web = (WebView) app.find("webView");
        Shadows.shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // pages from now on load and finish
        refreshOf(web).setRefreshing(true); // the pull gesture shows the spinner, then runs the listener
        pull(web);
        app.settle();
        // The spinner set above is gone once the reloaded page finishes.
        assertFalse(refreshOf(web).isRefreshing());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app handles the schemes
        // With no app to handle it, the link is still taken over (true), so it is dropped and not
        // loaded in the page.
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("alipays://platformapi/startapp")));
        app.click("tabbutton_recommend");
        WebView project = (WebView) app.find("project_manage_webview");
        assertTrue(Shadows.shadowOf(project).getWebViewClient().shouldOverrideUrlLoading(project, request("alipays://platformapi/startapp")));
        // The project page drops links for apps that aren't installed in the same way.
        assertTrue(Shadows.shadowOf(project).getWebViewClient().shouldOverrideUrlLoading(project, request("bilibili://video/1")));
    }

    @Test
    public void h4_hotPointsListByTypeAndRowOpensItsPage() {
        home();
        app.click("tabbutton_mine");
        app.click("mine_hot_point");
        assertEquals(HotPointActivity.class, app.current().getClass());
        List<String> texts = app.texts();
        assertTrue(texts.containsAll(List.of("考试动态", "备考技巧", "下半年考试报名时间公布")));
        // The list starts on the first type, so the other type's articles are absent.
        assertFalse(texts.contains("案例分析题答题三步法"));
        app.click("备考技巧");
        texts = app.texts();
        assertTrue(texts.containsAll(List.of("案例分析题答题三步法", "如何安排最后一个月的复习")));
        // Switching type replaces the list rather than adding to it.
        assertFalse(texts.contains("下半年考试报名时间公布"));
        app.click("案例分析题答题三步法");
        assertEquals(WebActivity.class, app.current().getClass());
        // A row opens its article's page, addressed by the article id under the server's base.
        assertEquals(AppTestRunner.server().baseUrl() + "h5/news/n2", url());
    }

    @Test
    public void s3_routerSendsAppLinksToSplashAndWebLinksToTheBrowser() {
        home();
        // The stack size before the router starts marks where the router itself sits.
        int before = app.stack.size();
        app.start(RouterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("computerrank://computerrank.com/exam")));
        // The router finishes itself, and the splash it started sits right above it.
        assertTrue(app.stack.get(before).get().isFinishing());
        assertEquals(SplashActivity.class, app.stack.get(before + 1).get().getClass());
        // The splash in turn leads on to the main screen.
        assertEquals(MainActivity.class, app.current().getClass());
        // With the TARGET extra holding a web url, the router opens that page in the web screen.
        app.start(RouterActivity.class, new Intent().putExtra(RouterActivity.TARGET, AppTestRunner.server().baseUrl() + "h5/guide"));
        assertEquals(WebActivity.class, app.current().getClass());
        assertEquals(AppTestRunner.server().baseUrl() + "h5/guide", url());
    }

    @Test
    public void s5_newerVersionPromptsDownloadsAndHandsApkToInstaller() throws Exception {
        home();
        // No prompt at first, since this version is not older than the server's.
        assertFalse(app.texts().contains("发现新版本"));
        // The stub server reports this property as the latest app version. At 9.9.9 it is newer,
        // so the prompt appears.
        System.setProperty("stubserver.appVersion", "9.9.9");
        try {
            app.start(MainActivity.class, new Intent().putExtra("type", "splash"));
            assertTrue(app.texts().contains("发现新版本"));
            app.click("tv_update");
            // Polls up to 15 seconds until an intent leaves the app: the hand-off to the
            // installer.
            for (long until = System.currentTimeMillis() + 15000; app.outside.isEmpty() && System.currentTimeMillis() < until; ) app.settle();
        } finally {
            // Cleared in finally, so later tests see the normal version even if this one fails.
            System.clearProperty("stubserver.appVersion");
        }
        Intent install = app.outside.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is shared as a content uri from the app's file provider, with read permission
        // granted to whoever installs it.
        assertEquals("content://me.obnonia.rk.fileprovider/apk/rk-update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(app.current().getExternalFilesDir(""), "apk/rk-update.apk");
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(apk)) {
            // The downloaded file is a zip whose text entry names the package and version, so its
            // bytes match what the server sent for 9.9.9.
            assertEquals("update package rk-update.apk version 9.9.9",
                    new String(zip.getInputStream(zip.getEntry("assets/update.txt")).readAllBytes(), "UTF-8"));
        }
        // The prompt has closed after the hand-off.
        assertFalse(app.texts().contains("发现新版本"));
    }

    @Test
    public void s6_aFailedUpdateDownloadSaysSoAndOffersTheButtonsAgain() throws Exception {
        home();
        File blocked = new File(app.current().getExternalFilesDir(""), "apk");
        // Empties and removes any earlier apk folder, so a plain file can take its path.
        if (blocked.isDirectory()) for (File f : blocked.listFiles()) f.delete();
        blocked.delete();
        assertTrue(blocked.createNewFile()); // a file where the apk folder goes: the download can't be saved
        System.setProperty("stubserver.appVersion", "9.9.9");
        try {
            app.start(MainActivity.class, new Intent().putExtra("type", "splash"));
            app.click("tv_update");
            // Waits for the update button to show again once the download has failed.
            app.await("立即更新");
        } finally {
            System.clearProperty("stubserver.appVersion");
            // Removed in finally, so the blocking file does not outlive the test.
            blocked.delete();
        }
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }
}
