package me.obnonia.rk.util;

import android.util.Log;

import java.util.Map;

/**
 * Analytics points. No analytics SDK is linked, so each event is written to the log.
 */
public class DataPointUtils {
    private static final String TAG = "DataPoint";

    private static void track(String event, Map<String, ?> properties) {
        Log.i(TAG, event + " " + properties);
    }

    public static void addSensorsButtonClick(Map<String, ?> properties) {
        track("ButtonClick", properties);
    }

    public static void addSensorsPageview(Map<String, ?> properties) {
        track("PageView", properties);
    }

    public static void addSensorsPopupWindow(Map<String, ?> properties) {
        track("PopupWindow", properties);
    }

    public static void addSensorsPopupWindowClick(Map<String, ?> properties) {
        track("PopupWindowClick", properties);
    }

    public static void sensorsLogin() {
        Log.i(TAG, "Login");
    }

    public static void configGlobalProperties() {
        Log.i(TAG, "GlobalProperties channel=" + SystemUtils.getChannelId(me.obnonia.rk.baseapp.BaseApplication.getContext())
                + " model=" + SystemUtils.getModel() + " brand=" + SystemUtils.getBrand());
    }
}
