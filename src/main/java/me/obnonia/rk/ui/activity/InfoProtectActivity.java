package me.obnonia.rk.ui.activity;

import android.content.Context;
import android.content.Intent;

import me.obnonia.rk.R;
import me.obnonia.rk.base.BaseActivity;

/**
 * Information protection screen: system permission management and the personal-information
 * lists; each row opens its page, the lists through RouterActivity as on the agreement screen.
 */
public class InfoProtectActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, InfoProtectActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_info_protect;
    }

    @Override
    protected void initData() {
        initToolBar("信息保护", true);
        findViewById(R.id.ll_permissions).setOnClickListener(v -> PermissionsActivity.start(this));
        findViewById(R.id.ll_profile_message).setOnClickListener(v ->
                RouterActivity.start(this, "https://agreement.app-vendor.example/#/collect?type=RKT_PART"));
        findViewById(R.id.ll_share).setOnClickListener(v ->
                RouterActivity.start(this, "https://agreement.app-vendor.example/#/?from=rktxntk1"));
    }
}
