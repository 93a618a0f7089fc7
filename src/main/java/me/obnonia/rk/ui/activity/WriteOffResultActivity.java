/*
 * Shows the account write-off result and, when the user taps the sub view or presses back, clears
 * stored user info, opens MainActivity and deletes all WebView storage.
 */
package me.obnonia.rk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.TextView;

import butterknife.BindView;

import me.obnonia.rk.R;
import me.obnonia.rk.base.BaseActivity;
import me.obnonia.rk.baseapp.UserInfo;

public class WriteOffResultActivity extends BaseActivity {
  @BindView(R.id.tv_sub)
  TextView tv_sub;
  @Override
  protected int getLayoutId() {
    return R.layout.activity_write_off_result;
  }

  @Override
  protected void initData() {
    initToolBar("注销账号",false);
    tv_sub.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // When clearing user info fails, the screen stays as is and storage is left alone.
        if (!UserInfo.clearUserInfo(WriteOffResultActivity.this)) {
          return;
        }
        MainActivity.start(WriteOffResultActivity.this);
        //清除webview缓存
        WebStorage.getInstance().deleteAllData();
      }
    });
  }

  public static void start(Context context) {
    context.startActivity(new Intent(context, WriteOffResultActivity.class));
  }


  /**
   * Repeats the tap action and never calls super, so back alone never finishes this screen; it
   * only leaves by opening MainActivity.
   */
  @Override
  public void onBackPressed() {
    if (!UserInfo.clearUserInfo(this)) {
      return;
    }
    MainActivity.start(this);
    //清除webview缓存
    WebStorage.getInstance().deleteAllData();
  }
}
