/*
 * Stores the app's AppCompat night-mode choice in private preferences and applies it. It also
 * converts between that mode and a three-entry picker index (0 follow system, 1 light, 2 dark)
 * with matching Chinese labels.
 */
package me.obnonia.rk.util;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public final class ThemeModeManager {

    private static final String PREFS_NAME = "appearance_preferences";
    private static final String KEY_NIGHT_MODE = "night_mode";

    private ThemeModeManager() {
    }

    public static void applySavedTheme(Context context) {
        // With nothing saved, the mode defaults to MODE_NIGHT_FOLLOW_SYSTEM.
        int mode = getMode(context);
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static int getMode(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Saves the mode asynchronously with apply(), then switches the running app to it straight
     * away.
     */
    public static void setMode(Context context, int mode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_NIGHT_MODE, mode)
                .apply();
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static int getSelectedIndex(Context context) {
        int mode = getMode(context);
        // Any stored mode other than NO or YES maps to index 0, the follow-system entry.
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            return 1;
        }
        if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            return 2;
        }
        return 0;
    }

    public static String getModeLabel(Context context) {
        String[] labels = {"跟随系统", "浅色模式", "深色模式"};
        // getSelectedIndex only returns 0, 1 or 2, so the lookup stays inside the three labels.
        return labels[getSelectedIndex(context)];
    }

    /**
     * Inverse of getSelectedIndex; any index other than 1 or 2 yields follow-system.
     */
    public static int modeForIndex(int index) {
        if (index == 1) {
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
        if (index == 2) {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }
}
