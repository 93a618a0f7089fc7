package me.obnonia.rk;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import me.obnonia.rk.baseapp.UserInfo;

@RunWith(AppTestRunner.class)
public class AccountTest {
    private final AppDriver app = new AppDriver();

    private void login(String mobile) {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        app.click("我的");
        System.out.println("Y0 " + UserInfo.isLogin(app.current()) + app.texts());
        app.click("mine_login");
        app.type("mobile", mobile);
        app.click("get_code");
        app.type("code", AppTestRunner.server().lastSmsCode(mobile));
        app.click("cb_service");
        app.click("tv_login");
        System.out.println("Y1 " + app.current() + UserInfo.isLogin(app.current()) + app.texts());
    }

    @Test
    public void a2a4() {
        login("13800000021");
        app.click("mine_sz");
        System.out.println("Y2 " + app.current() + app.texts());
        app.click("setting_logout");
        System.out.println("Y3 " + app.current() + app.texts());
        app.click("dialog_iscontinue_continue");
        System.out.println("Y4 " + ShadowToast.getTextOfLatestToast() + app.current() + UserInfo.isLogin(app.current()) + app.texts());
        app.click("mine_login");
        app.type("mobile", "13800000021");
        app.click("get_code");
        app.type("code", AppTestRunner.server().lastSmsCode("13800000021"));
        app.click("cb_service");
        app.click("tv_login");
        app.click("mine_sz");
        app.click("setting_cancel_account");
        System.out.println("Y5 " + app.current() + app.texts());
        app.click("cb_service");
        app.click("tv_write_off");
        for (org.robolectric.android.controller.ActivityController<?> c : app.stack) System.out.println("S " + c.get() + " " + c.get().isFinishing() + c.get().isDestroyed());
        System.out.println("Y6 " + ShadowToast.getTextOfLatestToast() + app.current() + UserInfo.isLogin(app.current()) + app.texts());
        app.click("tv_sub");
        System.out.println("Y7 " + app.current() + UserInfo.isLogin(app.current()) + app.texts());
    }

    @org.junit.Ignore @Test
    public void a3() {
        login("13800000031");
        String t0 = UserInfo.userInfo.getToken();
        System.setProperty("stubserver.tokenTtlMs", "0");
        app.click("首页");
        app.click("我的");
        System.clearProperty("stubserver.tokenTtlMs");
        System.out.println("Z1 " + t0 + " -> " + UserInfo.userInfo.getToken());
        System.setProperty("stubserver.tokenMaxAgeMs", "0");
        try { app.click("首页"); } finally { System.clearProperty("stubserver.tokenMaxAgeMs"); }
        System.out.println("Z2 " + ShadowToast.getTextOfLatestToast() + app.current() + UserInfo.isLogin(app.current()) + app.texts());
    }

    @Test
    public void a5a6() {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        System.out.println("W0 " + UserInfo.isLogin(app.current()));
        app.click("我的");
        app.click("mine_sz");
        System.out.println("W1 " + app.current() + app.texts());
        app.click("setting_clear_cache");
        System.out.println("W2 " + app.texts());
        app.click("dialog_iscontinue_continue");
        System.out.println("W3 " + app.texts());
        app.click("setting_customer_authorization");
        System.out.println("W6 " + app.texts());
        app.click("确定");
        app.click("setting_aboutus");
        System.out.println("W7 " + app.current() + app.texts());
        app.back();
        app.back();
        app.click("mine_ckxy");
        System.out.println("W8 " + app.current() + app.texts());
        app.click("tv_open");
        app.click("ll_ysxy");
        System.out.println("W9 " + app.current() + app.texts());
        app.back();
        app.back();
        app.click("mine_xxbh");
        System.out.println("W10 " + app.current() + app.texts());
        app.click("ll_permissions");
        System.out.println("W11 " + app.current() + app.texts());
        app.click("ll_permissions_push");
        System.out.println("W12 " + app.current() + app.texts());
        app.back(); app.back(); app.back();
        app.click("mine_sz");
        app.click("setting_appearance");
        System.out.println("W4 " + app.texts());
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, 2, 2);
        app.settle();
        for (org.robolectric.android.controller.ActivityController<?> c : app.stack) System.out.println("S " + c.get() + " " + c.get().isFinishing() + c.get().isDestroyed());
        System.out.println("W5 " + app.current() + app.texts() + androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(-1);
    }
}
