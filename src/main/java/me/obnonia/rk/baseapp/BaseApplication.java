/*
 * Sets up the application singleton at startup: it ensures a stored device id, publishes it to
 * AppConfig.uuid, creates the one shared GlobalViewModel and applies the saved theme.
 */
package me.obnonia.rk.baseapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import me.obnonia.rk.ui.GlobalViewModel;
import me.obnonia.rk.util.ThemeModeManager;

public class BaseApplication extends Application {

    private static BaseApplication instance;
    private GlobalViewModel globalViewModel;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        //设备标识，首次启动时生成并保存，作为请求加密的密钥来源
        SharedPreferences sp = getSharedPreferences("app_config", MODE_PRIVATE);
        String uuid = sp.getString("uuid", "");
        // A missing or short value is replaced: an empty string gives length 0, while a fresh UUID
        // has 32 hex digits once the hyphens are removed.
        if (uuid.replace("-", "").length() < 16) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).apply();
        }
        AppConfig.uuid = uuid;
        globalViewModel = new GlobalViewModel();
        ThemeModeManager.applySavedTheme(this);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public GlobalViewModel getGlobalViewModel() {
        return globalViewModel;
    }
}
