/*
 * Robolectric tests drive the app through an AppDriver against the local test server, and every
 * expected page address is built from that server's base URL. Most tests start at mineTab, log in
 * on the login screen through login, then click entries by id or by visible text. They check the
 * activity on top, the URL the WebView loaded last, and the toast or dialog that appears. The
 * browser test calls the page's JavaScript interface object directly and hands the WebViewClient
 * requests built by request. Login state lives in app statics, so endSession clears it after every
 * test.
 */
package me.obnonia.rk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.baserx.RxBus;
import me.obnonia.rk.ui.activity.AskActivity;
import me.obnonia.rk.ui.activity.AugreementActivity;
import me.obnonia.rk.ui.activity.CollectActivity;
import me.obnonia.rk.ui.activity.InfoProtectActivity;
import me.obnonia.rk.ui.activity.LoginActivity_kt;
import me.obnonia.rk.ui.activity.MainActivity;
import me.obnonia.rk.ui.activity.NewWebviewActivity;
import me.obnonia.rk.ui.activity.WebActivity;
import me.obnonia.rk.ui.activity.WrongActivity;
import me.obnonia.rk.ui.activity.mine.HotQuestionActivity;
import me.obnonia.rk.ui.activity.mine.MockRecordActivity;
import me.obnonia.rk.ui.activity.mine.SettingActivity;
import me.obnonia.rk.util.ShareWechatUtils;

/** N1-N4: the mine tab, feedback with photos, the FAQ, the in-app browser with its JS bridge. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver();
    /**
     * Paths such as h5/card are appended to this without a separator, so expected URLs compare as
     * exact built strings.
     */
    private final String base = AppTestRunner.server().baseUrl();

    {
        // An instance initializer sets this for every test in the class before any driver call
        // runs.
        app.lifecycle = true;
    }

    /** App statics outlive a test in this JVM: log out as a fresh process would be. */
    @After
    public void endSession() {
        // Without this, the next test would find the user still logged in and the "点击登录" check in
        // the first test would fail.
        UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
    }

    /**
     * Every test except newWebviewShowsThePageAndItsTitle reaches its screen through these four
     * clicks, in this order.
     */
    private void mineTab() {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        app.click("tabbutton_mine");
    }

    /** Logs in on the open login screen. */
    private void login(String mobile) {
        // Checking the top screen first makes a gated entry that did not redirect fail here as a
        // class mismatch, not as a failed typing step inside app.login.
        assertEquals(LoginActivity_kt.class, app.current().getClass());
        app.login(mobile);
    }

    /**
     * The entry id is the assertion message, so a failure names the entry. Backing out returns to
     * the same screen, so calls can be chained entry after entry.
     */
    private void opens(String entry, Class<?> screen) {
        app.click(entry);
        assertEquals(entry, screen, app.current().getClass());
        app.back();
    }

    private int visibility(String id) {
        return app.find(id).getVisibility();
    }

    private String loadedUrl() {
        // This reads R.id.webview of whatever activity is on top, so it only fits screens that
        // contain that view (WebActivity here).
        return shadowOf((WebView) app.current().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void mineTabNameEntriesCardShareRateAndExamLinks() {
        mineTab();
        assertTrue(app.texts().contains("点击登录"));
        assertEquals(View.GONE, visibility("ivNoEquityCard"));
        // While logged out, each of these six entries must open the login screen; opens backs out
        // each time, so the mine tab is on top for the next one.
        for (String gated : new String[]{"mine_cjd", "mine_ctb", "mine_mkjl", "mine_gappdz", "mine_lyfk", "mine_fxhy"}) opens(gated, LoginActivity_kt.class);
        app.click("mine_login");
        login("13800001101");
        assertEquals(MainActivity.class, app.current().getClass());
        // The masked number keeps the first three and the last four digits: 13800001101 shows as
        // 138****1101.
        assertTrue(app.texts().toString(), app.texts().contains("考生1101") && app.texts().contains("138****1101"));

        // the card is not open: the buy image shows, the card frame and the VIP bag do not
        assertEquals(View.VISIBLE, visibility("ivNoEquityCard"));
        assertEquals(View.GONE, visibility("flHasEquityCard"));
        assertEquals(View.GONE, visibility("mine_vip_bag"));
        app.click("ivNoEquityCard");
        assertEquals(WebActivity.class, app.current().getClass());
        // The card page URL carries the logged-in user's open id from UserInfo as userOpenId.
        assertEquals(base + "h5/card?userOpenId=" + UserInfo.getUserInfo(app.current()).getOpenid(), loadedUrl());
        app.back();

        // After login, the same gated entries open their own screens instead of the login screen.
        opens("mine_cjd", CollectActivity.class);
        opens("mine_ctb", WrongActivity.class);
        opens("mine_mkjl", MockRecordActivity.class);
        opens("mine_sz", SettingActivity.class);
        opens("mine_rmwt", HotQuestionActivity.class);
        opens("mine_ckxy", AugreementActivity.class);
        opens("mine_xxbh", InfoProtectActivity.class);

        app.click("mine_fxhy");
        // The share entry shows a two-item list dialog; clickOnItem(1) below picks WEIXIN.
        assertEquals("[QQ, WEIXIN]", java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // In this environment the share is expected to end in a toast whose text starts with
        // "分享失败".
        app.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("分享失败"));

        app.click("mine_gappdz");
        assertEquals("market://details?id=me.obnonia.rk", app.outside.get(app.outside.size() - 1).getDataString());

        app.click("mine_cycx");
        app.click("报考指南");
        assertEquals(WebActivity.class, app.current().getClass());
        // This page is an external https address, not one built from the test server's base.
        assertEquals("https://www.ruankao.org.cn/guide/main.html", loadedUrl());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void feedbackUploadsFivePickedPhotosAndSendsTheText() throws Exception {
        // The first tap on mine_lyfk lands on the login screen; after login the main screen is on
        // top again, so the entry has to be tapped a second time.
        mineTab();
        app.click("mine_lyfk");
        login("13800001102");
        app.click("mine_lyfk");
        Activity ask = app.current();
        assertEquals(AskActivity.class, ask.getClass());
        // The submit button starts disabled while nothing has been typed.
        assertFalse(app.find("tv_summit").isEnabled());

        // A 40x30 PNG in the cache directory is the file that every pick returns, as a file: Uri.
        File png = new File(ask.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecyclerView photos = (RecyclerView) app.find("rv_photo");
        ShadowActivity shadow = shadowOf(ask);
        // The last child of rv_photo is the add placeholder. Before pick n the adapter holds n
        // items (n-1 photos plus the placeholder), and the inner loop settles up to 20 times until
        // that count moves. On the fifth pick the placeholder is replaced, so the count stays at 5
        // and the loop simply runs out.
        for (int n = 1; n <= 5; n++) {
            photos.getChildAt(photos.getChildCount() - 1).performClick();
            Intent pick = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            for (int i = 0; i < 20 && photos.getAdapter().getItemCount() == n; i++) app.settle();
        }
        assertEquals(5, photos.getAdapter().getItemCount());
        while (shadow.getNextStartedActivityForResult() != null) ;
        photos.getChildAt(4).performClick(); // the fifth photo, no placeholder left
        org.junit.Assert.assertNull(shadow.getNextStartedActivityForResult());

        // AskActivity keeps the uploaded addresses in a private field named urls, which is read
        // here by reflection.
        java.lang.reflect.Field field = AskActivity.class.getDeclaredField("urls");
        field.setAccessible(true);
        List<String> urls = (List<String>) field.get(ask);
        for (String url : urls) {
            // Each upload must be stored under the server's oss path. The first byte 0x89 is the
            // start of the PNG signature, which shows the stored file is the picked image.
            assertTrue(url, url.startsWith(base + "oss/polaris-public/test/android/credit_infomation/"));
            try (InputStream in = new URL(url).openStream()) {
                assertEquals(0x89, in.read());
            }
        }
        app.type("et_input", "背题模式看不到解析");
        app.click("tv_summit");
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // After a successful submit the feedback screen finishes itself.
        assertTrue(ask.isFinishing());
    }

    @Test
    public void hotQuestionRowsExpandAndCollapse() {
        mineTab();
        app.click("mine_rmwt");
        assertEquals(HotQuestionActivity.class, app.current().getClass());
        assertTrue(app.texts().containsAll(List.of("热门问题", "如何查看题目解析", "模拟考试评分问题")));
        // The answer text is hidden at first; the first tap shows it and the second tap hides it
        // again.
        assertFalse(app.texts().toString().contains("背题模式"));
        app.click("如何查看题目解析");
        assertTrue(app.texts().toString().contains("可以在刷题页面打开背题模式"));
        app.click("如何查看题目解析");
        assertFalse(app.texts().toString().contains("背题模式"));
    }

    private static WebResourceRequest request(String url) {
        // This lets the test hand any URL to shouldOverrideUrlLoading, as a main-frame GET with a
        // gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private ShareWechatUtils bridge() {
        // The page's bridge is the object registered on the WebView under the JavaScript name
        // shareWechatUtils.
        return (ShareWechatUtils) shadowOf((WebView) app.current().findViewById(R.id.webview)).getJavascriptInterface("shareWechatUtils");
    }

    private Intent nextStarted() {
        // Each call takes the next started activity off the application's queue, so every
        // assertion below follows its own override call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void webPageBridgeSchemesAndUnpaidPay() {
        mineTab();
        app.click("mine_login");
        login("13800001104");
        app.click("ivNoEquityCard");
        WebActivity web = (WebActivity) app.current();
        WebView view = web.findViewById(R.id.webview);
        // The common JSON the bridge gives the page must carry the user's open id as u_id.
        assertTrue(bridge().toCommonJson().contains("\"u_id\":\"" + UserInfo.getUserInfo(web).getOpenid() + "\""));

        // A rightCorner entry adds a toolbar button labelled with its text, and the button loads
        // linkUrl in the same WebView.
        bridge().setNavigationBar("{\"rightCorner\":{\"text\":\"规则\",\"linkUrl\":\"" + base + "h5/card-pages\"}}");
        app.settle();
        app.click("规则");
        assertEquals(base + "h5/card-pages", loadedUrl());
        app.back();
        // showNavigationBar false hides the toolbar.
        bridge().setNavigationBar("{\"showNavigationBar\":false}");
        app.settle();
        assertEquals(View.GONE, web.findViewById(R.id.toolbar).getVisibility());

        bridge().thirdPartySharing("{\"platform\":\"wechatFriend\",\"type\":\"link\",\"content\":{\"title\":\"t\",\"desc\":\"d\",\"thumb\":\"" + base + "files/diagram.png\",\"imgUrl\":\"\",\"linkUrl\":\"" + base + "h5/share\"}}");
        app.settle();
        // A link share to wechatFriend is expected to fail in this environment, which shows the
        // "分享失败啦" toast.
        assertEquals("分享失败啦", ShadowToast.getTextOfLatestToast());
        bridge().saveImageToGallery(base + "files/diagram.png");
        // Saving the image works in the background, so the test settles up to 10 times until the
        // saved toast appears.
        for (int i = 0; i < 10 && !"已保存到相册".equals(ShadowToast.getTextOfLatestToast()); i++) app.settle();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());

        // URL schemes
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        // For alipays: the client returns true and starts an activity with that URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(view, request("alipays://platformapi/startapp?appId=1")));
        assertEquals("alipays://platformapi/startapp?appId=1", nextStarted().getDataString());
        // A tel: URL is turned into a DIAL intent.
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:10086")));
        assertEquals("android.intent.action.DIAL", nextStarted().getAction());
        // A weixin: URL only shows a toast here, because the weixin package is not installed.
        assertTrue(client.shouldOverrideUrlLoading(view, request("weixin://dl/business")));
        assertEquals("您尚未安装微信，建议您安装后重试", ShadowToast.getTextOfLatestToast());
        // The app's own computerrank: scheme starts an activity with the full URL in the target
        // extra.
        assertTrue(client.shouldOverrideUrlLoading(view, request("computerrank://computerrank.com/home")));
        assertEquals("computerrank://computerrank.com/home", nextStarted().getStringExtra("target"));

        // pay: WeChat missing, then WeChat and Alipay answering unpaid; the page gets "failed"
        bridge().sendPay("{\"type\":\"weixin\",\"appId\":\"wx1\",\"payParams\":\"{}\"}");
        // With com.tencent.mm absent, a weixin pay request stops at this toast; installing the
        // package through the shadow package manager lets the next request go on.
        assertEquals("您尚未安装微信，建议您安装后再次发出申请", ShadowToast.getTextOfLatestToast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(web.getPackageManager()).installPackage(wechat);
        bridge().sendPay("{\"type\":\"weixin\",\"appId\":\"wx1\",\"payParams\":\"{\\\"prepayid\\\":\\\"p1\\\"}\"}");
        app.settle();
        app.advance(1000);
        // After one second of advanced time, the page receives the result through a
        // javascript:sendPayResult('failed') load.
        assertEquals("javascript:sendPayResult('failed')", shadowOf(view).getLastLoadedUrl());
        List<Object> results = new java.util.ArrayList<>();
        // The subscription is made before the ali request so the pay_status event it posts is
        // collected in results.
        RxBus.getInstance().toObservable("pay_status").subscribe(results::add);
        bridge().sendPay("{\"type\":\"ali\",\"payParams\":\"order=1\",\"payTxId\":\"tx1\"}");
        for (int i = 0; i < 10 && !web.isFinishing(); i++) app.settle();
        assertEquals(List.of("failed"), results);
        // The ali path posts "failed" on the bus and finishes the web screen.
        assertTrue(web.isFinishing());

        // login redirect, then relogin logs out and asks for login
        app.click("ivNoEquityCard");
        // redirectLogin logs the user out; after logging in again, the WebView loads the URL it
        // was given.
        bridge().redirectLogin(base + "h5/guide");
        app.settle();
        assertFalse(UserInfo.isLogin(web));
        login("13800001104");
        assertEquals(base + "h5/guide", loadedUrl());
        bridge().relogin();
        app.settle();
        // relogin also logs the user out.
        assertFalse(UserInfo.isLogin(web));
        // MainActivity and the login screen are started together; the driver opens the latest first
        assertTrue(app.stack.stream().anyMatch(c -> c.get() instanceof LoginActivity_kt && !c.get().isFinishing()));
    }

    @Test
    public void newWebviewShowsThePageAndItsTitle() {
        // The activity is started directly with the page address in the url extra; no tab or login
        // is needed.
        NewWebviewActivity page = app.start(NewWebviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewWebviewActivity.class).putExtra("url", base + "h5/guide"));
        WebView view = page.findViewById(R.id.wbv_webView);
        assertEquals(base + "h5/guide", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // Calling the chrome client's onReceivedTitle stands in for the page reporting its title;
        // the test expects that title in toolbar_title.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "新用户备考指南");
        assertEquals("新用户备考指南", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
