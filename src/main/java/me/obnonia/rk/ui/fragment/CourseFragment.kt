/*
 * Shows a course web page in a WebView, adding the signed-in user's openid to the address as a uid
 * query parameter, and connects the page to native features. onStart reads the address that
 * newInstance stored in the arguments, loads it and wires pull-to-refresh; refresh is enabled only
 * while the page is scrolled to the top and is stopped by onPageFinished. shouldOverrideUrlLoading
 * catches links with custom schemes and hands them to other apps, the dialer or RouterActivity.
 * Microphone requests from the page pass through handleWebMicPermission, which keeps the request
 * in pendingMicRequest until grantMic or denyMic answers it and clears it.
 */
package me.obnonia.rk.ui.fragment

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.quick.qt.spm.SpmAgent
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import me.obnonia.rk.R
import me.obnonia.rk.base.BaseFragment
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.baseapp.UserInfo
import me.obnonia.rk.ui.activity.RouterActivity
import me.obnonia.rk.util.DialogUtils
import me.obnonia.rk.util.SystemUtils
import me.obnonia.rk.widget.ScrollWebView

/**
 * 课程界面
 */
class CourseFragment : BaseFragment() {

    /**
     * Holds at most one web audio request waiting for an answer; a newer request overwrites it,
     * and grant, deny or cancellation clears it.
     */
    private var pendingMicRequest: PermissionRequest? = null
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the RECORD_AUDIO request
     * made from the dialog.
     */
    private val REQUEST_CODE_AUDIO = 1036

    /**
     * Kept without the uid parameter; every load recomputes the final address through
     * resolveUrlWithUid.
     */
    private var webUrl = ""

    override fun initData() {

    }

    private fun resolveUrlWithUid(url: String): String {
        if (url.isBlank()) return url
        val openid = context?.let { UserInfo.getUserInfo(it)?.openid } ?: ""
        if (openid.isBlank()) return url
        if (url.contains("uid=")) return url
        return if (url.contains("?")) {
            "$url&uid=$openid"
        } else {
            "$url?uid=$openid"
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_course
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "课程"

        // 尚未设置地址时从 arguments 读取
        if (webUrl.isBlank()) {
            webUrl = arguments?.getString(ARG_URL) ?: ""
        }
        val finalUrl = resolveUrlWithUid(webUrl)
        // With a blank address initWeb is skipped, so the scroll listener and both clients are
        // never installed.
        if (finalUrl.isNotBlank()) {
            // Runs on every onStart, so the settings and clients are applied again and the page
            // reloads each time the fragment starts.
            initWeb(requireView().findViewById(R.id.webView), finalUrl)
        }

        // 下拉刷新直接重新加载 WebView
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            val refreshUrl = resolveUrlWithUid(webUrl)
            if (refreshUrl.isNotBlank()) {
                requireView().findViewById<ScrollWebView>(R.id.webView).loadUrl(refreshUrl)
            } else {
                // No page load will follow, so onPageFinished will not stop the spinner and it is
                // stopped here instead.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing =
                    false
            }
        }
        // 客服按钮
        requireView().findViewById<AppCompatImageButton>(R.id.course_customer_service)
            .setOnClickListener {
                activity?.let { it1 ->
                    AppConfig.showCustomer(
                        it1
                    )
                }
            }
    }

    /**
     * 配置课程页webView
     */
    private fun initWeb(webView: ScrollWebView, url: String) {
        SpmAgent.attach(webView)
        webView.setBackgroundColor(
            ContextCompat.getColor(
                webView.context, R.color.app_web_background
            )
        )
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // Compatibility mode lets an HTTPS page load some HTTP subresources under WebView's own
        // rules rather than blocking all of them.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        webView.setOnScrollListener {
            // 仅在页面位于顶部时允许下拉刷新
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
                .isEnabled = (it == 0)
        }

        webView.loadUrl(url)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // 切回主线程处理权限请求
                activity?.runOnUiThread {
                    handleWebMicPermission(request)
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // Clears the field only when the cancelled request is the same object that is
                // pending, so a newer request is left in place.
                if (pendingMicRequest == request) {
                    pendingMicRequest = null
                }
            }
        }
        webView.webViewClient = object : WebViewClient() {
            // A pull-to-refresh ends when the page it loads has finished.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Uses the fragment's view, because the view parameter is the WebView; the safe
                // calls avoid a crash if the fragment's view no longer exists.
                this@CourseFragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // Each custom-scheme branch returns true, so the WebView itself never tries to
                // open these links.
                return if (url.startsWith("weixin:")) {
                    val api =
                        WXAPIFactory.createWXAPI(activity, null)
                    // Checks that the app is installed before launching it; otherwise a toast is
                    // shown and the link is still consumed.
                    if (api.isWXAppInstalled) {
                        val intent = Intent(Intent.ACTION_VIEW, request.url)
                        startActivity(intent)
                    } else {
                        Toast.makeText(activity, "您尚未安装微信，建议您安装后重试", Toast.LENGTH_SHORT).show()
                    }
                    true
                } else if (url.startsWith("alipay:") || url.startsWith("alipays:")) {
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    // Without an app for the scheme the link is consumed and nothing happens.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    true
                } else if (url.startsWith("tel:")) {
                    val intent = Intent(Intent.ACTION_DIAL, request.url)
                    // 要启动拨号面板，我们将自动使用Intent.FLAG_ACTIVITY_NEW_TASK标志启动拨号面板
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    true
                } else if (url.startsWith("mqqwpa:")) {
                    // If the QQ client is not available, the link is consumed without any
                    // feedback.
                    if (SystemUtils.isQQClientAvailable(activity))
                        startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    true
                } else if (url.startsWith("computerrank:")) {
                    // The whole link string is passed to RouterActivity, which decides what to
                    // open.
                    RouterActivity.start(activity, url)
                    true
                } else if (url.startsWith("bilibili:")) {
                    // 去掉首尾空白字符
                    val trimmed = url.trim { c -> c.code <= 32 }
                    // Characters with code 32 or less, including control characters, are stripped,
                    // and the trimmed string is parsed instead of request.url.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(trimmed))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    true
                } else {
                    // Every other link gets the default behaviour, so the WebView loads it itself.
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }
    }

    /**
     * 处理课程页 WebView 的麦克风权限请求
     */
    private fun handleWebMicPermission(request: PermissionRequest) {
        // A null resource list counts as empty, so the request is denied.
        val resources = request.resources ?: arrayOf()
        val isAudio =
            resources.any { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
        if (!isAudio) {
            request.deny()
            return
        }

        val act = activity ?: run {
            request.deny()
            return
        }
        // Stored before branching so that the direct grant and both dialog callbacks all answer
        // this same request.
        pendingMicRequest = request
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            grantMic()
        } else {
            // "Agree" starts the system permission prompt, whose result arrives in
            // onRequestPermissionsResult; "refuse" denies the web request directly.
            DialogUtils.customDialog(
                act,
                "使用麦克风权限",
                "软考通需要申请“麦克风”权限，用于在线客服的语音输入功能，方便您通过语音向客服描述问题。若拒绝，仅影响语音咨询，不影响文字咨询等其他功能。",
                "同意",
                "拒绝",
                { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE_AUDIO) },
                { denyMic() },
                5
            )
        }
    }

    private fun grantMic() {
        pendingMicRequest?.let {
            // An exception from grant is caught and printed, so pendingMicRequest is still cleared
            // afterwards.
            try {
                it.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        pendingMicRequest = null
    }

    private fun denyMic() {
        pendingMicRequest?.deny()
        pendingMicRequest = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_AUDIO) {
            // An empty result array is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                grantMic()
            } else {
                denyMic()
            }
        }
    }

    companion object {
        /**
         * The same key is written by newInstance and read back in onStart.
         */
        private const val ARG_URL = "arg_url"

        /**
         * 创建课程 Fragment，可通过 url 参数指定课程地址
         */
        @JvmStatic
        fun newInstance(url: String): CourseFragment {
            // The address travels in the arguments Bundle, which Android restores when it
            // recreates the fragment, rather than in a constructor parameter.
            val fragment = CourseFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_URL, url)
            }
            return fragment
        }
    }
}
