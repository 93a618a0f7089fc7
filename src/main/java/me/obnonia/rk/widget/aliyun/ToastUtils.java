/*
 * Shows a short toast on the application context, and does nothing for a null context or a null or
 * empty message.
 */
package me.obnonia.rk.widget.aliyun;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)) return;
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
