/*
 * Shows the write-off agreement page in a WebView and sends the write-off request when its submit
 * button is clicked. initData enables DOM storage, exposes a script bridge, loads the agreement
 * address and ties the button to the service checkbox. JavaScript is switched on in onResume and
 * off in onStop, so page scripts run only while the screen is visible. After a successful request
 * the stored user info is cleared, MainActivity opens, WebView storage is deleted and
 * WriteOffResultActivity is started on top.
 */
package me.obnonia.rk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import butterknife.BindView;
import butterknife.OnClick;

import me.obnonia.rk.R;
import me.obnonia.rk.api.ApiCallback;
import me.obnonia.rk.api.HttpResponse;
import me.obnonia.rk.base.BaseActivity;
import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.util.ShareWechatUtils;
import me.obnonia.rk.widget.SubmitButton;

/**
 * 注销协议
 */
public class WriteOffWebActivity extends BaseActivity {
  @BindView(R.id.web_view)
  WebView webView;
  @BindView(R.id.cb_service)
  CheckBox cbService;
  @BindView(R.id.tv_write_off)
  SubmitButton tvWriteOff;


  @Override
  protected int getLayoutId() {
    return R.layout.activity_write_off;
  }

  public static void start(Context context) {
    context.startActivity(new Intent(context, WriteOffWebActivity.class));
  }

  @Override
  protected void initData() {
    initToolBar("注销协议", true);
    // 启用DOM存储
    webView.getSettings().setDomStorageEnabled(true);
    // Page scripts can call the ShareWechatUtils methods under the name shareWechatUtils.
    webView.addJavascriptInterface(new ShareWechatUtils(this), "shareWechatUtils");
    //加载url
    webView.loadUrl(AppConfig.WRITEOFF);
    // A plain WebViewClient keeps link navigation inside this WebView rather than handing it to an
    // external browser.
    webView.setWebViewClient(new WebViewClient());
    tvWriteOff.initLinked(cbService);
  }

  @Override
  protected void onDestroy() {
    try {
      // The null check, together with nulling the field afterwards, keeps the WebView from being
      // destroyed twice.
      if (webView != null) {
        webView.stopLoading();
        webView.destroy();
        webView = null;
      }
    } catch (Exception e) {
      // Any failure while stopping or destroying is only logged, so super.onDestroy still runs.
      Log.e("X5WebViewActivity", e.getMessage());
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (webView != null) {
      // Re-enabled on every resume because onStop turns scripts off.
      webView.getSettings().setJavaScriptEnabled(true);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (webView != null) {
      webView.getSettings().setJavaScriptEnabled(false);
    }
  }

  @OnClick(R.id.tv_write_off)
  public void onViewClicked() {
    // The request runs as a tracked subscription; only success is handled here, so on failure the
    // user stays on this screen.
    addSubscription(apiStores().setWriteOff(), new ApiCallback<HttpResponse>(this) {
      @Override
      public void onSuccess(String model) {
        showToast("注销账号成功");
        // When clearing user info fails, nothing is opened and WebView storage is kept.
        if (!UserInfo.clearUserInfo(WriteOffWebActivity.this)) {
          return;
        }
        MainActivity.start(WriteOffWebActivity.this);
        //清除webview缓存
        WebStorage.getInstance().deleteAllData();
        // Started after MainActivity, so the result screen ends up on top of it.
        WriteOffResultActivity.start(WriteOffWebActivity.this);
      }
    });
  }
}
