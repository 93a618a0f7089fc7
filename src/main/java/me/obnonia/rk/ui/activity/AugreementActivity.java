/*
 * Agreement screen whose rows open agreement pages through RouterActivity. The tv_open toggle
 * stores the recommendation switch as isOpen in the recommendedSwitch preferences, and its
 * selected state mirrors that value each time the screen opens.
 */
package me.obnonia.rk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import me.obnonia.rk.R;
import me.obnonia.rk.base.BaseActivity;
import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.util.SharedPreferencesUtils;

public class AugreementActivity extends BaseActivity {
    @BindView(R.id.tv_open)
    TextView tvOpen;
    @BindView(R.id.ll_ysxy)
    LinearLayout llYsxy;
    @BindView(R.id.ll_fwxy)
    LinearLayout llFwxy;
    @BindView(R.id.ll_share)
    LinearLayout llShare;
    @BindView(R.id.ll_sdk)
    LinearLayout llSdk;
    /**
     * Preferences file holding the isOpen flag for the recommendation switch.
     */
    SharedPreferencesUtils pushSp;

    @Override
    protected void initData() {
        initToolBar("查看协议", true);
        pushSp = new SharedPreferencesUtils(this, "recommendedSwitch");
        // Defaults to false, so the toggle shows as off until the user turns it on.
        boolean recommendedSwitch = pushSp.getBoolean("isOpen", false);
        if (recommendedSwitch) {
            tvOpen.setSelected(true);
        } else {
            tvOpen.setSelected(false);
        }
    }

    /**
     * ll_profile_message has a click handler but no bound field.
     */
    @OnClick({R.id.ll_ysxy, R.id.ll_fwxy, R.id.ll_share, R.id.ll_sdk, R.id.tv_open, R.id.ll_profile_message})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_profile_message:
                // The first three rows open fixed addresses; the two below take theirs from
                // AppConfig.
                RouterActivity.start(this, "https://agreement.app-vendor.example/#/collect?type=RKT_PART");
                break;
            case R.id.ll_sdk:
                RouterActivity.start(this, "https://agreement.app-vendor.example/#/?from=rktxntk");
                break;
            case R.id.ll_share:
                RouterActivity.start(this, "https://agreement.app-vendor.example/#/?from=rktxntk1");
                break;
            case R.id.ll_ysxy:
                RouterActivity.start(this,AppConfig.USER_PRIVACY);
                break;
            case R.id.ll_fwxy:
                RouterActivity.start(this, AppConfig.USER_SERVER);
                break;
            case R.id.tv_open:
                // Flips the selected state and saves the new value, so reopening the screen
                // restores it.
                if (tvOpen.isSelected()) {
                    tvOpen.setSelected(false);
                    pushSp.put("isOpen", false);
                } else {
                    tvOpen.setSelected(true);
                    pushSp.put("isOpen", true);
                }
                break;
        }
    }

    public static void start(Context mContext) {
        Intent intent = new Intent(mContext, AugreementActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_agreement;
    }
}
