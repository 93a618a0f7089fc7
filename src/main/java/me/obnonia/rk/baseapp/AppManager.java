/*
 * Keeps a list of live activities so AppExit can finish them all at once; addActivity does not
 * skip duplicates and removeActivity drops only the first match.
 */
package me.obnonia.rk.baseapp;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开中的Activity栈（由BaseActivity登记），用于退出应用
 */
public class AppManager {

    private static final AppManager INSTANCE = new AppManager();
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getAppManager() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭所有页面（isBackground保留调用方的语义，页面关闭后应用即退出）
     */
    public void AppExit(Context context, boolean isBackground) {
        // Loops over a copy, so removeActivity calls made while finishing cannot change the list
        // being iterated.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
