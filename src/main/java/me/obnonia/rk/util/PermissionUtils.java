/*
 * Checks every permission first and reports success at once when all are already granted.
 * Otherwise it stores the listener under the request code in a static map and asks the system. The
 * result, which the activity must forward, is matched back by that code, reported once and
 * removed.
 */
package me.obnonia.rk.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission requests; the activity forwards its onRequestPermissionsResult here.
 */
public class PermissionUtils {

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    /**
     * The map is static and keyed only by request code, so a second request with the same code
     * replaces the first listener.
     */
    private static final SparseArray<OnPermissionListener> listeners = new SparseArray<>();

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, OnPermissionListener listener) {
        boolean granted = true;
        // An empty permission array leaves granted true, so the listener gets onPermissionGranted
        // without any request.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            if (listener != null) listener.onPermissionGranted();
            return;
        }
        // A null listener is stored too, but its result is then dropped by the null check in
        // onRequestPermissionsResult.
        listeners.put(requestCode, listener);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnPermissionListener listener = listeners.get(requestCode);
        if (listener == null) return;
        // The entry is removed before the callback, so each stored listener is called at most
        // once.
        listeners.remove(requestCode);
        // A null or empty result array, such as from a cancelled request, counts as denied.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        if (granted) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied();
        }
    }
}
