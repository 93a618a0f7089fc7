/*
 * Settings screen showing push and camera permission state. onResume refreshes both labels, so
 * changes made in system settings show up on return. Clicks either toggle the in-memory push flag
 * or send the user to the app's system settings page.
 */
package me.obnonia.rk.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import me.obnonia.rk.R;
import me.obnonia.rk.base.BaseActivity;
import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.util.DialogUtils;
import me.obnonia.rk.util.SystemUtils;

public class PermissionsActivity extends BaseActivity {

    @BindView(R.id.tv_per_push)
    TextView tvPush;
    @BindView(R.id.tv_per_camera)
    TextView tvCamera;



    @Override
    protected int getLayoutId() {
        return R.layout.activity_permissions;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initData() {
        initToolBar("系统权限管理", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The push label reflects only the in-memory flag AppConfig.isOpen, not the system
        // notification setting.
        if (AppConfig.isOpen){
            tvPush.setText("开启");
        }else {
            tvPush.setText("关闭");
        }

        // Checked on every resume, so a permission granted in system settings shows as soon as the
        // user returns.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            tvCamera.setText("已开启");
            tvCamera.setTextColor(ContextCompat.getColor(this, R.color.txt_hint));
        }else {
            tvCamera.setText("去设置");
            tvCamera.setTextColor(Color.parseColor("#919599"));
        }
    }

    @OnClick({R.id.ll_permissions_push, R.id.ll_permissions_camera})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_permissions_push:
                // 设置推送
                if (AppConfig.isOpen){
                    String msg = "关闭后您将无法接收为您提供的商品服务通知，我们强烈建议您不要关闭";
                    DialogUtils.customDialog(PermissionsActivity.this, null, msg, "再想想", "仍要关闭", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SystemUtils.toSelfSetting(PermissionsActivity.this);
                        }
                    }, 5);
                }else {
                    AppConfig.isOpen = true;
                    tvPush.setText("开启");
                }
                break;
            case R.id.ll_permissions_camera:
                // The camera row always opens system settings, whether or not the permission is
                // already granted.
                SystemUtils.toSelfSetting(PermissionsActivity.this);
                break;
        }
    }
}
