/*
 * Shows one web page in a pull-to-refresh layout, with a toolbar and a customer-service button.
 * newInstance stores the URL in the arguments bundle, onViewCreated reads it and wires up the
 * views, and onStart loads it. The progress callback, the page-finished callback and every error
 * callback all stop the refresh spinner. Links with app-specific schemes are sent to other apps as
 * intents, and pop-up window requests are loaded in the same view. onDestroyView detaches the
 * listeners and clients, then destroys the view.
 */
package me.obnonia.rk.ui.fragment

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.quick.qt.spm.SpmAgent
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlin.jvm.JvmStatic

import me.obnonia.rk.R
import me.obnonia.rk.base.BaseFragment
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.ui.activity.RouterActivity
import me.obnonia.rk.util.SystemUtils
import me.obnonia.rk.widget.ScrollWebView

/**
 * 项目管理认证 WebView 承载。
 */
class ProjectManageFragment : BaseFragment() {

    companion object {
        /**
         * Key that newInstance writes and onViewCreated reads; both must use the same key.
         */
        private const val ARG_URL = "arg_url"

        /**
         * @param url 认证页面 URL。
         */
        @JvmStatic
        fun newInstance(url: String): ProjectManageFragment {
            // The URL travels in the arguments bundle, so the system restores it when it recreates
            // the fragment.
            return ProjectManageFragment().apply {
                arguments = Bundle().apply { putString(ARG_URL, url) }
            }
        }
    }

    /**
     * Set in onViewCreated; it falls back to an empty string when the arguments hold no URL.
     */
    private var projectUrl: String = ""

    /**
     * Valid only between onViewCreated and onDestroyView, which sets it back to null so the
     * fragment does not keep destroyed views.
     */
    private var swipe: SwipeRefreshLayout? = null
    private var webView: ScrollWebView? = null
    private var hasLoaded = false

    override fun initData() {
    }

    override fun getLayoutId(): Int = R.layout.fragment_project_manage

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        projectUrl = arguments?.getString(ARG_URL) ?: ""
        swipe = view.findViewById(R.id.project_manage_swipe)
        webView = view.findViewById(R.id.project_manage_webview)

        view.findViewById<View>(R.id.project_customer_service).setOnClickListener {
            activity?.let { a -> AppConfig.showCustomer(a) }
        }
        initToolBar("项目管理认证")

        // Setup runs here, before onStart makes the first load, so the clients are attached when
        // the first page starts.
        webView?.let { initWeb(it) }

        // Reloads the current page; the progress, finish and error callbacks in initWeb end the
        // spinner.
        swipe?.setOnRefreshListener { webView?.reload() }
    }

    override fun onStart() {
        super.onStart()
        // The URL loads once per fragment view, so returning from the background does not reload
        // the page; a new view (see onDestroyView) loads it again.
        if (!hasLoaded) {
            hasLoaded = true
            webView?.loadUrl(projectUrl)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWeb(wv: ScrollWebView) {
        SpmAgent.attach(wv)
        wv.setBackgroundColor(ContextCompat.getColor(wv.context, R.color.app_web_background))
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // Mixed content uses the platform's compatibility mode instead of being blocked
            // outright.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // These two settings make window.open and target=_blank links call onCreateWindow
            // below.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Progress can reach 100 apart from onPageFinished, so both callbacks clear the
                // spinner.
                if (newProgress >= 100) swipe?.isRefreshing = false
            }

            // 新窗口请求改由当前 WebView 加载，临时子 WebView 随即销毁
            override fun onCreateWindow(parentView: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // The child is never shown. Its first navigation, for example window.open to an
                // https page, goes to the parent and the child is destroyed. about:blank is
                // skipped so a blank first load does not replace the parent's page.
                val child = WebView(parentView.context)
                child.webViewClient = object : WebViewClient() {
                    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                    override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                        val url = request.url.toString()
                        if ("about:blank" != url) parentView.loadUrl(url)
                        child.destroy()
                        return true
                    }

                    // Older API levels call this string-based overload; it does the same as the
                    // request-based one above.
                    @Suppress("DEPRECATION")
                    override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
                        if ("about:blank" != url) parentView.loadUrl(url)
                        child.destroy()
                        return true
                    }
                }
                (resultMsg.obj as WebView.WebViewTransport).webView = child
                resultMsg.sendToTarget()
                return true
            }
        }

        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipe?.isRefreshing = false
            }

            // The deprecated overload serves older API levels and the one below serves M and
            // later; both only stop the spinner, so a failed load does not leave it spinning.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                swipe?.isRefreshing = false
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                swipe?.isRefreshing = false
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                swipe?.isRefreshing = false
            }

            @SuppressLint("QueryPermissionsNeeded")
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                return when {
                    url.startsWith("weixin:") -> {
                        // The WeChat scheme is opened only when WeChat is reported as installed;
                        // otherwise a toast asks the user to install it.
                        val iwxapi = WXAPIFactory.createWXAPI(activity, null)
                        if (iwxapi.isWXAppInstalled) {
                            startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        } else {
                            Toast.makeText(activity, "您尚未安装微信，建议您安装后重试", Toast.LENGTH_SHORT).show()
                        }
                        true
                    }

                    url.startsWith("alipay:") || url.startsWith("alipays:") -> {
                        // Without an app for the scheme the link is consumed and nothing happens.
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        } catch (e: ActivityNotFoundException) {
                        }
                        true
                    }

                    url.startsWith("tel:") -> {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        val intent = Intent(Intent.ACTION_DIAL, request.url)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                        true
                    }

                    url.startsWith("mqqwpa:") -> {
                        // Opened only when SystemUtils reports the QQ client as available;
                        // otherwise the link is consumed with no effect.
                        if (SystemUtils.isQQClientAvailable(activity)) {
                            startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        }
                        true
                    }

                    url.startsWith("computerrank:") -> {
                        // The app's own scheme goes to RouterActivity with the whole URL string.
                        RouterActivity.start(activity, url)
                        true
                    }

                    url.startsWith("bilibili:") -> {
                        val uri = Uri.parse(url.trim { it <= ' ' })
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (e: ActivityNotFoundException) {
                        }
                        true
                    }

                    else -> super.shouldOverrideUrlLoading(view, request)
                }
            }
        }

        // Pull-to-refresh works only when the page is scrolled to the top (scrollY 0); anywhere
        // else a downward drag scrolls the page.
        wv.setOnScrollListener { scrollY ->
            swipe?.isEnabled = scrollY == 0
        }
    }

    override fun onDestroyView() {
        // Hooks that reach swipe or this fragment are removed before destroy, so no late callback
        // touches views that are going away. Then the load flag is reset, the references are
        // dropped, and super runs last.
        webView?.setOnScrollListener(null)
        webView?.webViewClient = WebViewClient()
        webView?.webChromeClient = WebChromeClient()
        swipe?.setOnRefreshListener(null)
        webView?.destroy()
        hasLoaded = false
        webView = null
        swipe = null
        super.onDestroyView()
    }
}
