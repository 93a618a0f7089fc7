/*
 * Gets the push agent for setup. It also tells whether the calling process is the main one by
 * finding its pid among the running processes and comparing that process's name with the package
 * name.
 */
package me.obnonia.rk.util;

import android.app.ActivityManager;
import android.content.Context;

import com.umeng.message.PushAgent;

public class PushHelper {

    /**
     * Push is set up by getting the agent; app starts are reported by the splash screen.
     */
    public static void init(Context context) {
        PushAgent.getInstance(context);
    }

    public static boolean isMainProcess(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    // A process whose name differs from the package name gives false.
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        // If the list is unavailable or lacks this pid, the process is treated as the main one.
        return true;
    }
}
