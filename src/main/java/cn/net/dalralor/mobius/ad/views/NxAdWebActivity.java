/*
 * Shows a web page inside the ad module, taking the page address and an optional title from the
 * launching Intent's extras. The WebView stays hidden behind a progress bar until loading reports
 * 100, and then the two swap visibility. The back key walks the page's history before leaving the
 * activity, and onDestroy releases the WebView.
 */
package cn.net.dalralor.mobius.ad.views;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.net.dalralor.mobius.ad.R;

public class NxAdWebActivity extends FragmentActivity {
    public NxAdToolBarView toolbar;
    public WebView webView;
    public ProgressBar progressBar;
    public String link;
    public String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        toolbar = findViewById(R.id.activity_nx_ad_web_toolbar);
        webView = findViewById(R.id.activity_nx_web_container);
        progressBar = findViewById(R.id.activity_nx_web_progress);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        title = getIntent().getStringExtra("web_title");
        if (title != null) {
            // Titles over six characters are cut to six plus an ellipsis, so "AdvertisingPage"
            // becomes "Advert...". A null title leaves the toolbar title unset and hidden.
            if (title.length() > 6) {
                title = title.substring(0, 6) + "...";
            }
            toolbar.setWebTitle(title);
            toolbar.setTitleVisibility(View.VISIBLE);
        }
        link = getIntent().getStringExtra("web_link");
        webView.loadUrl(link);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // onDestroy nulls progressBar, so a progress report that arrives after destroy
                // stops here.
                if (progressBar == null) {
                    return;
                }
                // The WebView is revealed only at 100; any lower value just moves the bar forward.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); //允许js脚本
        webSettings.setDomStorageEnabled(true); //开启本在DOM存储功能
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式
        // These three calls turn off file access for the page, including for scripts running from
        // file: URLs.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);//设置字体大小
        webSettings.setLoadsImagesAutomatically(true);//自动加载图片
        webSettings.setUseWideViewPort(true);//设置可以访问宽度
        webSettings.setLoadWithOverviewMode(true); //是否加载为overview
        webSettings.setSaveFormData(true); //保存表单数据
        webSettings.setSupportZoom(true); //支持缩放

        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式

        toolbar.setOnADToolbarClickListener(new NxAdToolBarView.OnADToolbarClickListener() {
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
        progressBar = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when no history is left does the
        // default handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();//返回上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
