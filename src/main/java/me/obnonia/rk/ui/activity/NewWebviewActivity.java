/*
 * Shows one web page in a WebView, using the URL that start passes as the "url" extra. JavaScript
 * is enabled, links stay inside the WebView, and the toolbar title follows the page title.
 */
package me.obnonia.rk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import me.obnonia.rk.R;
import me.obnonia.rk.base.BaseActivity;

public class NewWebviewActivity extends BaseActivity {

    @BindView(R.id.wbv_webView)
    WebView wbvWebView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_web;
    }

    @Override
    protected void initData() {

        wbvWebView.getSettings().setJavaScriptEnabled(true);
        // 系统默认会通过手机浏览器打开网页，为了能够直接通过WebView显示网页，则必须设置
        wbvWebView.setWebViewClient(new WebViewClient());
        wbvWebView.setWebChromeClient(new MyWebChromeClient());
        // Reads the extra written by start.
        wbvWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    public static void start(Context context, String url){
        Intent intent = new Intent(context, NewWebviewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Each title the page reports rebuilds the toolbar with that title and a back button.
            initToolBar(title, true);
        }
    }
}
