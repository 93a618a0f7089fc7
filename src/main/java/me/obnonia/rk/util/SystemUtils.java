/*
 * Static helpers that read device and package facts, open system screens, and measure or empty the
 * app's cache folders. Most methods work only through the Context they are given.
 * getUniqueDeviceID instead takes the application context from BaseApplication and keeps its
 * result in a private preferences file, so the same id comes back on every later call until app
 * data is cleared. The cache pair shares the recursive walkers: getTotalCacheSize sums both cache
 * folders through getFolderSize and formats the sum with getFormatSize, while clearAllCache
 * empties the same two folders through deleteDir.
 */
package me.obnonia.rk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.util.UUID;

import me.obnonia.rk.baseapp.BaseApplication;

public class SystemUtils {

    /**
     * 渠道号: manifest meta-data UMENG_CHANNEL, null when absent.
     */
    public static String getChannelId(Context context) {
        // If the app's own package is not found, NameNotFoundException is thrown; the catch maps
        // it to null, the same result as an absent key.
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) return null;
            Object channel = info.metaData.get("UMENG_CHANNEL");
            // String.valueOf turns a non-string meta-data value, such as a number the manifest
            // stored as an integer, into text.
            return channel == null ? null : String.valueOf(channel);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * A random id made once and kept in SharedPreferences.
     */
    public static synchronized String getUniqueDeviceID() {
        SharedPreferences sp = BaseApplication.getContext().getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = sp.getString("device_id", null);
        // The method is synchronized, so two first calls cannot each generate and store a
        // different UUID.
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value, so a later call in the same process reads it back.
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static void toSelfSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // The context may not be an Activity, and starting an activity from such a context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Probes with getPackageInfo and treats NameNotFoundException as not installed.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isQQClientAvailable(Context context) {
        // True if either of the two listed packages is installed.
        return isInstalled(context, "com.tencent.mobileqq") || isInstalled(context, "com.tencent.tim");
    }

    public static boolean isWeChatAppInstalled(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    /**
     * Only forwards, so it gives the same answer as isWeChatAppInstalled.
     */
    public static boolean isWeixinAvilible(Context context) {
        return isWeChatAppInstalled(context);
    }

    public static boolean isQzoneAvailable(Context context) {
        // Also true whenever isQQClientAvailable is, so any one of three package names is enough.
        return isInstalled(context, "com.qzone") || isQQClientAvailable(context);
    }

    /**
     * Opens this app in a market app; with no market app installed, says so.
     */
    public static void startAppMarket(Context context) {
        // The market scheme is answered by whatever app registers for it; if none does,
        // startActivity throws and the catch shows a toast instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未找到应用市场", Toast.LENGTH_SHORT).show();
        }
    }

    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        // getExternalCacheDir can return null when external storage is unavailable; getFolderSize
        // counts that as 0.
        size += getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    /**
     * Removes what is inside both cache folders but keeps the folders themselves, so the app can
     * keep writing to them.
     */
    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        deleteDir(context.getExternalCacheDir());
    }

    /**
     * Recursive: a file counts its length, a folder counts the sum of its children, and a null or
     * missing path counts 0.
     */
    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long size = 0;
        // listFiles returns null on an I/O error or for an unreadable folder; such a folder then
        // counts as 0 bytes.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) size += getFolderSize(child);
        }
        return size;
    }

    /**
     * Empties the folder, keeping the folder itself.
     */
    private static void deleteDir(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File child : files) {
            // Children are emptied first because File.delete fails on a non-empty folder; a failed
            // delete is ignored and the loop goes on.
            if (child.isDirectory()) deleteDir(child);
            child.delete();
        }
    }

    /**
     * Divides by 1024 until the value is under 1024, then rounds half-up to two decimals: 1536
     * gives 1.50KB and 1048576 gives 1.00MB.
     */
    private static String getFormatSize(double size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        // The unit bound keeps the index inside the array, so sizes beyond 1024 TB stay in TB with
        // a larger number.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Below 1024 the whole byte count is returned without decimals, so 0 gives 0B.
        if (unit == 0) return (long) size + units[0];
        return new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
    }
}
