/*
 * Decides how the app launches. A duplicate launcher start is dropped. A logged-in user gets push
 * start-up and ad initialisation, then an equity-card check that decides between skipping ads and
 * showing a splash ad. Every branch ends in startApp, which picks the main, discipline-selection
 * or welcome screen from stored preferences. Several asynchronous callbacks can reach startApp, so
 * it runs its navigation only once.
 */
package me.obnonia.rk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.umeng.message.PushAgent;

import me.obnonia.rk.R;
import me.obnonia.rk.api.ApiCallback;
import me.obnonia.rk.api.HttpResponse;
import me.obnonia.rk.base.BaseActivity;
import me.obnonia.rk.baseapp.BaseApplication;
import me.obnonia.rk.baseapp.ConfigCenterManager;
import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.bean.engbeans.EquityCardStatus;
import me.obnonia.rk.bean.oldbeans.ErrorBean;
import me.obnonia.rk.ui.GlobalViewModel;
import me.obnonia.rk.util.ADManager;
import me.obnonia.rk.util.AdvertTimeManager;
import me.obnonia.rk.util.EquityCardManager;
import me.obnonia.rk.util.GsonUtils;
import me.obnonia.rk.util.SharedPreferencesUtils;
import me.obnonia.rk.util.SpStore;
import me.obnonia.rk.util.StringUtils;

public class SplashActivity extends BaseActivity {

    private SharedPreferencesUtils sp;
    private SharedPreferencesUtils sharedPreferencesUtils;
    private GlobalViewModel viewModel;
    private RelativeLayout rl_ad;
    /**
     * Set by the first startApp call so that later callbacks cannot navigate a second time.
     */
    private boolean hasStartedApp;

    public static void start(Context context) {
        Intent starter = new Intent(context, SplashActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(starter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initData() {
        ConfigCenterManager.loadProtocolAdvert(this);
        // A launcher MAIN intent arriving when this activity is not the task root means the app is
        // already running beneath it, so the activity just closes.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                return;
            }
        }
        viewModel = BaseApplication.getInstance().getGlobalViewModel();
        sp = new SharedPreferencesUtils(this, "select_type_new20261031");
        sharedPreferencesUtils = new SharedPreferencesUtils(this, "welcome");
        rl_ad = findViewById(R.id.rl_ad);
        Log.e("SplashAd DEBUG", 
            "agree=" + sharedPreferencesUtils.getInt("agree", 0) + ", isLogin=" + UserInfo.isLogin(this) + ", provider=" + "gdt");
        // Users who are not logged in skip push and ad setup and go straight on.
        if (UserInfo.isLogin(this)) {
            Log.e("SplashAd DEBUG", "ad init start");
            PushAgent.getInstance(this).onAppStart();
            ADManager.initAd(success -> {
                Log.e("SplashAd DEBUG", "ad init success=" + success);
                if (success) {
                    // This compares two fixed strings and is always false, so a successful ad init
                    // always leads to checkEquityCardStatus.
                    if ("mimo".equals( "gdt")) {
                        startApp();
                    } else {
                        checkEquityCardStatus();
                    }
                } else {
                    // A failed ad init does not block launch; the app proceeds without an ad.
                    startApp();
                }
            });
        } else {
            startApp();
        }
    }

    private void checkEquityCardStatus() {
        Log.e("SplashAd DEBUG",
                "checkEquityCardStatus enter, isNoAdvertTime=" + AdvertTimeManager.INSTANCE.isNoAdvertTime()
                        + ", isOpenEquityCard=" + EquityCardManager.INSTANCE.isOpenEquityCard()
                        + ", isLogin=" + UserInfo.isLogin(this));
        // An active no-advert window or a locally recorded open equity card skips the ad without a
        // server call.
        if (AdvertTimeManager.INSTANCE.isNoAdvertTime() || EquityCardManager.INSTANCE.isOpenEquityCard()) {
            startApp();
        } else if (UserInfo.isLogin(this)) {
            // Asks the server about the card for the user's openid and updates the locally stored
            // flag from the answer.
            addSubscription(apiStores().equityCardStatus(UserInfo.userInfo.getOpenid()), new ApiCallback<HttpResponse>(this) {
                @Override
                public void onSuccess(String status) {
                    EquityCardStatus bean = GsonUtils.fromJson(status, EquityCardStatus.class);
                    Log.e("SplashAd DEBUG", "equityCardStatus success, status=" + bean);
                    // A null bean, for example when the response cannot be parsed, is treated as
                    // no open card, so the ad is shown.
                    if (bean != null && bean.getOpen()) {
                        EquityCardManager.INSTANCE.saveUserOpenEquityCard();
                        startApp();
                    } else {
                        EquityCardManager.INSTANCE.deleteUserOpenEquityCard();
                        showAdSplash();
                    }
                }

                @Override
                public void onBusinessError(String code, ErrorBean error, String message) {
                    super.onBusinessError(code, error, message);
                    showAdSplash();
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    showAdSplash();
                }
            });
        } else {
            startApp();
        }
    }

    private void showAdSplash() {
        Log.e("SplashAd DEBUG", "showAdSplash called, rl_ad=" + (rl_ad != null));
        // The ad is rendered into rl_ad. The callback ignores its result, so any outcome continues
        // to startApp.
        ADManager.showAdSplash(this, null, rl_ad, result -> {
            Log.e("SplashAd DEBUG", "showAdSplash callback, result=" + result);
            startApp();
        });
    }

    /**
     * Detaches a view from its parent when that parent is a ViewGroup. A null view or a parent of
     * any other kind is ignored.
     */
    private void removeFromParent(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    private void startApp() {
        if (hasStartedApp) return;
        hasStartedApp = true;
        SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(this, "welcome");
        // An agree value above 0 in the welcome preferences means the user already accepted; 0 or
        // a missing value opens WelcomeActivity.
        if (sharedPreferencesUtils.getInt("agree", 0) > 0) {
            String discipline = SpStore.INSTANCE.getLastDiscipline(this).getString("localDiscipline", "");
            // A blank stored discipline sends the user to pick one before reaching the main
            // screen.
            if (!StringUtils.isBlank(discipline))
                MainActivity.start(this, "splash");
            else
                SelectDisciplineActivity.instance.start(this);
        } else {
            WelcomeActivity.start(this);
        }
        // Closing after navigating keeps the back button from returning to the splash screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases ad resources when the activity is destroyed, including after the finish in
        // startApp.
        ADManager.destroyAD();
    }
}
