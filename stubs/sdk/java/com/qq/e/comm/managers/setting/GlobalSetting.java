// Stand-in for the GDT ad SDK privacy/global settings: keeps the values the app sets.
package com.qq.e.comm.managers.setting;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the settings without acting on them, unlike the GDT SDK, whose data collection follows
 * them.
 */
public class GlobalSetting {
    public static final Map<String, Boolean> privacyInfo = new HashMap<>();
    public static boolean agreeReadDeviceId = true, collectAppInstallStatus = true;
    public static int personalizedState, channel;

    public static void setAgreeReadPrivacyInfo(Map<String, Boolean> info) {
        privacyInfo.putAll(info);
    }

    public static void setAgreeReadDeviceId(boolean agree) {
        agreeReadDeviceId = agree;
    }

    public static void setEnableCollectAppInstallStatus(boolean enable) {
        collectAppInstallStatus = enable;
    }

    public static void setPersonalizedState(int state) {
        personalizedState = state;
    }

    public static void setChannel(int value) {
        channel = value;
    }
}
