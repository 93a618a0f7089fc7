/*
 * Shows a dialog with one switch bound to a stored consent flag, which is off until first set.
 */
package me.obnonia.rk.baseapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

/**
 * 客服授权：是否允许客服查看账号与答题信息，保存在SharedPreferences
 */
public class CustomerService {

    private static final String SP_NAME = "customer_service";
    private static final String KEY_AUTHORIZED = "authorized";

    public static void showCustomerServiceSettings(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Switch authorization = new Switch(activity);
        authorization.setText("允许客服查看我的账号与答题信息");
        authorization.setChecked(sp.getBoolean(KEY_AUTHORIZED, false));
        // Each toggle is saved at once, so the OK button only closes the dialog and dismissing it
        // keeps the change.
        authorization.setOnCheckedChangeListener((button, checked) -> sp.edit().putBoolean(KEY_AUTHORIZED, checked).apply());
        // Converts 20 dp to pixels; at density 2.0 the padding is 40 px on each side.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        authorization.setPadding(padding, padding, padding, padding);
        new AlertDialog.Builder(activity)
                .setTitle("客服授权")
                .setView(authorization)
                .setPositiveButton("确定", null)
                .show();
    }
}
