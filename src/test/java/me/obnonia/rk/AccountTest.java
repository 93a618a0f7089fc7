/*
 * Runs account flows through the whole app with AppDriver. Each test starts from home, which
 * launches the app, passes the first screen and picks an exam. Static user and config state
 * outlives a fresh install in the same sandbox, so loggedOut runs before and after each test.
 * Server behaviour is changed through system properties, which each test clears in a finally
 * block, and SMS codes are read back from the server.
 */
package me.obnonia.rk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.ui.activity.AugreementActivity;
import me.obnonia.rk.ui.activity.LoginActivity_kt;
import me.obnonia.rk.ui.activity.MainActivity;
import me.obnonia.rk.ui.activity.PermissionsActivity;
import me.obnonia.rk.ui.activity.WebActivity;
import me.obnonia.rk.ui.activity.WriteOffResultActivity;
import me.obnonia.rk.ui.activity.WriteOffWebActivity;
import me.obnonia.rk.ui.activity.mine.AboutUsActivity;

/** A1-A6: SMS login, logout, token renewal and 100001, account cancellation, settings, agreement screens. */
@RunWith(AppTestRunner.class)
public class AccountTest {
    private final AppDriver app = new AppDriver();

    /** The app's statics outlive a test's fresh install inside one sandbox: start and leave logged out, push off. */
    @Before
    @After
    public void loggedOut() {
        UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
        // isOpen is reset together with the user, so a push setting from one test does not carry
        // into the next.
        AppConfig.isOpen = false;
    }

    /**
     * Launches the app, taps past the first screen and picks the intermediate computer exam, which
     * leads to the main screen.
     */
    private void home() {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
    }

    private boolean loggedIn() {
        return UserInfo.isLogin(app.current());
    }

    @Test
    public void a1SmsLoginRefusesBadNumberAndWrongCodeThenReopensTheGatedTab() {
        home();
        // The course tab is gated, so tapping it while logged out opens the login screen.
        app.click("tabbutton_kc");
        assertEquals(LoginActivity_kt.class, app.current().getClass());
        assertTrue(app.texts().contains("同意并接受《用户服务协议》和《隐私政策》"));
        // A 10-digit number fails the phone check: a toast appears and the server receives no SMS
        // request.
        app.type("mobile", "1380000011");
        app.click("get_code");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.server().lastSmsCode("1380000011"));
        // The 11-digit number passes, and the server records a code for it.
        app.type("mobile", "13800000011");
        app.click("get_code");
        String code = AppDriver.server().lastSmsCode("13800000011");
        assertEquals("我们已将验证码以短信形式发至你的手机，请注意查收", ShadowToast.getTextOfLatestToast());
        TextView getCode = (TextView) app.find("get_code");
        // Sending the code starts the 60 s countdown on the button and disables it.
        assertEquals("60s后重新获取", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        // 61 s of main-looper time runs the whole countdown, which restores the button's text and
        // enabled state.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
        // Picks a code that always differs from the real one, so this login attempt must fail.
        app.type("code", code.equals("000000") ? "111111" : "000000");
        app.click("cb_service");
        app.click("tv_login");
        assertEquals("验证码错误或已失效", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity_kt.class, app.current().getClass());
        assertFalse(loggedIn());
        app.type("code", code);
        app.click("tv_login");
        // A successful login returns to the main screen on page 1, the gated tab that was tapped.
        assertEquals(MainActivity.class, app.current().getClass());
        assertEquals(1, ((ViewPager2) app.find("container")).getCurrentItem());
        assertTrue(loggedIn());
        app.click("我的");
        // The default nickname ends with the last four digits of the number: 13800000011 gives
        // 考生0011.
        assertTrue(app.texts().contains("考生0011"));
    }

    @Test
    public void a2LogoutFromSettingsClearsTheUser() {
        home();
        app.click("我的");
        app.click("mine_login");
        app.login("13800000021");
        app.click("mine_sz");
        app.click("setting_logout");
        // Confirms the logout in the continue dialog.
        app.click("dialog_iscontinue_continue");
        assertEquals("已登出", ShadowToast.getTextOfLatestToast());
        assertFalse(loggedIn());
        assertEquals(MainActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("点击登录"));
    }

    @Test
    public void a3RenewedTokenIsStoredAndCode100001FromABackgroundReportLogsOutAndOpensLogin() {
        home();
        app.click("我的");
        app.click("mine_login");
        app.login("13800000031");
        // Keeps the first token so it can be compared after renewal.
        String first = UserInfo.userInfo.getToken();
        // A token lifetime of zero makes the request triggered by the home tab receive a renewed
        // token; the property is cleared in finally so later requests behave normally.
        System.setProperty("stubserver.tokenTtlMs", "0");
        try {
            app.click("首页");
        } finally {
            System.clearProperty("stubserver.tokenTtlMs");
        }
        // The client stored the renewed token instead of keeping the old one.
        assertNotEquals(first, UserInfo.userInfo.getToken());
        app.click("我的");
        assertTrue(loggedIn());
        // A maximum age of zero makes the server reject the token with code 100001 on the request
        // the course tab triggers. The app then logs out, shows the toast and opens login.
        System.setProperty("stubserver.tokenMaxAgeMs", "0");
        try {
            app.click("tabbutton_kc");
        } finally {
            System.clearProperty("stubserver.tokenMaxAgeMs");
        }
        assertEquals(LoginActivity_kt.class, app.current().getClass());
        assertEquals("您的账号可能已失效或已在其他设备上登录", ShadowToast.getTextOfLatestToast());
        assertFalse(loggedIn());
    }

    @Test
    public void a4CancelAccountClearsTheUserAndTheServerForgetsTheAccount() {
        home();
        app.click("我的");
        app.click("mine_login");
        app.login("13800000041");
        app.click("mine_sz");
        app.click("setting_cancel_account");
        assertEquals(WriteOffWebActivity.class, app.current().getClass());
        // The cancel button stays disabled until the agreement box is ticked.
        assertFalse(app.find("tv_write_off").isEnabled());
        app.click("cb_service");
        app.click("tv_write_off");
        assertEquals("注销账号成功", ShadowToast.getTextOfLatestToast());
        assertEquals(WriteOffResultActivity.class, app.current().getClass());
        assertFalse(loggedIn());
        app.click("tv_sub");
        assertEquals(MainActivity.class, app.current().getClass());
        app.click("我的");
        app.click("mine_login");
        // Cleared by hand, so the assertion below passes only if this login sets it again; the
        // server treats the cancelled number as a new account.
        AppConfig.showHomeBanner = false;
        app.login("13800000041");
        assertTrue(AppConfig.showHomeBanner);
    }

    @Test
    public void a5SettingsClearCacheAuthoriseCustomerServiceAboutAndThemeAppliedAtStart() throws Exception {
        // A 4096-byte file in the cache folder makes the shown cache size nonzero before clearing.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a5.bin");
        Files.write(cached.toPath(), new byte[4096]);
        home();
        app.click("我的");
        app.click("mine_sz");
        assertFalse(app.texts().contains("退出登录"));
        assertNotEquals("0B", ((TextView) app.find("setting_cache")).getText().toString());
        app.click("setting_clear_cache");
        app.click("dialog_iscontinue_continue");
        TextView cache = (TextView) app.find("setting_cache");
        for (int i = 0; i < 10 && !cache.getText().toString().equals("0K"); i++) app.settle(); // cleared on the store's thread
        assertEquals("0K", cache.getText().toString());
        // The file itself is gone, not only the number shown.
        assertFalse(cached.exists());
        app.click("setting_customer_authorization");
        // The switch is found by its label text.
        Switch allow = (Switch) app.find("允许客服查看我的账号与答题信息");
        assertFalse(allow.isChecked());
        allow.performClick();
        app.click("确定");
        // Reopening the dialog shows the switch still on, so the choice was saved.
        app.click("setting_customer_authorization");
        assertTrue(((Switch) app.find("允许客服查看我的账号与答题信息")).isChecked());
        app.click("确定");
        app.click("setting_aboutus");
        assertEquals(AboutUsActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("软件版本：1.7.4"));
        app.back();
        app.click("setting_appearance");
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
            app.settle();
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            // After the mode is reset, re-running onCreate checks that the app applies the saved
            // choice again at start.
            RuntimeEnvironment.getApplication().onCreate();
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        } finally {
            // The default night mode is a process-wide static, so it is restored even when an
            // assertion fails.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    @Test
    public void a6AgreementsInfoProtectionAndPermissionStates() {
        home();
        app.click("我的");
        app.click("mine_ckxy");
        assertEquals(AugreementActivity.class, app.current().getClass());
        app.click("tv_open");
        // tv_open toggles to selected, and stays selected after the screen is left and reopened.
        assertTrue(app.find("tv_open").isSelected());
        app.click("ll_ysxy");
        assertEquals(WebActivity.class, app.current().getClass());
        // The privacy entry opens the web screen with the AppConfig privacy URL in its url extra.
        assertEquals(AppConfig.USER_PRIVACY, app.current().getIntent().getStringExtra("url"));
        app.back();
        app.back();
        app.click("mine_ckxy");
        assertTrue(app.find("tv_open").isSelected());
        app.back();
        app.click("mine_xxbh");
        assertTrue(app.texts().contains("个人信息收集清单"));
        app.click("ll_permissions");
        assertEquals(PermissionsActivity.class, app.current().getClass());
        // Before any change, the permission list shows an off state and a go-to-settings action.
        assertTrue(app.texts().containsAll(java.util.List.of("关闭", "去设置")));
        app.click("ll_permissions_push");
        // Tapping the push row switches it on in place.
        assertTrue(app.texts().contains("开启"));
        // Granting the camera permission through the shadow application and reopening the list
        // shows that permission as already on.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.back();
        app.click("ll_permissions");
        assertTrue(app.texts().containsAll(java.util.List.of("开启", "已开启")));
    }
}
