/*
 * Runs a phone-number login screen where the user asks for an SMS code, then submits the number
 * and code, and a successful reply is stored as the current user before the screen closes.
 * initData wires the views and fetches the login-scene agreement list. That list drives the
 * clickable agreement text and the agreement report sent after login, and any failure falls back
 * to two default links. The first window focus starts an app-info check, which may show an update
 * dialog before the browse-mode agreement dialog. An optional "url" extra is opened once login
 * succeeds.
 */
package me.obnonia.rk.ui.activity

import android.content.Context
import android.content.Intent
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.lang.reflect.Type

import me.obnonia.rk.R
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.baseapp.ConfigCenterManager
import me.obnonia.rk.baseapp.UserInfo
import me.obnonia.rk.baserx.RxManager
import me.obnonia.rk.bean.ProtocolItem
import me.obnonia.rk.bean.oldbeans.ErrorBean
import me.obnonia.rk.bean.oldbeans.UpdateBean
import me.obnonia.rk.bean.oldbeans.UserInfoBean
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.util.DataPointUtils
import me.obnonia.rk.util.DialogUtils
import me.obnonia.rk.util.LoginAgreementHelper
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.StringUtils
import me.obnonia.rk.util.StudyStatisticsManager
import me.obnonia.rk.util.SystemUtils
import me.obnonia.rk.widget.CountButton
import me.obnonia.rk.widget.SubmitButton

class LoginActivity_kt : BaseActivity() {

    /**
     * Lazy, so the preferences object is built on first access in initData, when the Activity
     * context is already usable.
     */
    private val sp by lazy { SharedPreferencesUtils(this, "jieqianbei") }
    /**
     * Assigned in initData; later writes go through ?. and are skipped while it is still null.
     */
    var spWelcome: SharedPreferencesUtils? = null
    var spBrowse: SharedPreferencesUtils? = null
    lateinit var viewModel: GlobalViewModel
    /**
     * Makes onWindowFocusChanged start the update check only once per Activity instance, even
     * though focus can be gained many times.
     */
    var isFirstFocus = true

    /** 登录页协议（展示/登录后上报用） */
    private var loginProtocolItems: List<ProtocolItem> = emptyList()

    companion object instance {

        // Launching from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on Android, so the
        // flag is added only in that case.
        fun start(context: Context) {
            val intent = Intent(context, LoginActivity_kt::class.java)
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun start(context: Context, url: String) {
            val intent = Intent(context, LoginActivity_kt::class.java)
            // Read back in login's onSuccess and routed to after a successful login; only this
            // overload sets it.
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    override fun initData() {
        // Resets this flag to false each time the login screen is set up.
        sp.put("SHOW_EQUITY_CARD_STATUS", false)
        ConfigCenterManager.loadProtocolAdvert(this)


        spWelcome = SharedPreferencesUtils(this, "welcome")
        spBrowse = SharedPreferencesUtils(this, "browseMode")

        this.viewModel = BaseApplication.getInstance().getGlobalViewModel()
        findViewById<SubmitButton>(R.id.tv_login).initLinked(
            findViewById<EditText>(R.id.mobile),
            findViewById<CheckBox>(R.id.cb_service),
            findViewById<EditText>(R.id.code)
        )
        viewModel.isAgreed.observe(this) { aBoolean: Boolean? ->
        }
        // Without LinkMovementMethod, taps on the ClickableSpans set later in applyProtocolList
        // would not reach their handlers.
        findViewById<TextView>(R.id.agreement).movementMethod = LinkMovementMethod.getInstance()
        // A non-breaking space fills the view until loadLoginProtocols replaces it with the server
        // list or the fallback links.
        findViewById<TextView>(R.id.agreement).text = "\u00A0"
        loadLoginProtocols()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        findViewById<CountButton>(R.id.get_code).setOnClickListener {
            sendVerify()
        }

        findViewById<SubmitButton>(R.id.tv_login).setOnClickListener {
            login()
        }

    }


    /**
     * Accepts only 11-character input starting with "1". For example, "13800000000" is sent, while
     * "2380000000" or a 10-digit number only shows a toast.
     */
    private fun sendVerify() {
        val params: MutableMap<String, String> = HashMap()
        if (findViewById<EditText>(R.id.mobile).text.toString().length != 11 || !findViewById<EditText>(R.id.mobile).text.toString()
                .startsWith("1")){
            showToast("请输入正确的手机号")
            return
        }
        params["mobile"] = findViewById<EditText>(R.id.mobile).text.toString()
        addSubscription(
            apiStores().requestLoginVerity(params),
            object : ApiCallback<HttpResponse<*>>(this) {

                public override fun onSuccess(model: String) {
                    // The countdown starts only after the server accepts the request, so a failed
                    // send leaves the button usable.
                    findViewById<CountButton>(R.id.get_code).start()
                    showToast("我们已将验证码以短信形式发至你的手机，请注意查收")
                }
            }
        )
    }

    private fun loadLoginProtocols() {
        // A null channel id is sent as an empty string.
        val channelId = SystemUtils.getChannelId(this)
        addSubscription(
            apiStores().getProtocolsByScene(
                "LOGIN",
                "me.obnonia.rk",
                channelId ?: ""
            ),
            object : ApiCallback<HttpResponse<*>>(this) {
                public override fun onSuccess(model: String) {
                    val list = LoginAgreementHelper.parseItemList(model)
                    applyProtocolList(list)
                }

                // Both failure paths pass an empty list, so the agreement text always ends up with
                // the default links instead of the placeholder.
                public override fun onError(e: Throwable) {
                    super.onError(e)
                    applyProtocolList(emptyList())
                }

                public override fun onBusinessError(
                    code: String,
                    metadata: ErrorBean,
                    errorMsg: String
                ) {
                    super.onBusinessError(code, metadata, errorMsg)
                    applyProtocolList(emptyList())
                }
            }
        )
    }

    private fun applyProtocolList(raw: List<ProtocolItem>) {
        // The response can arrive after the screen is closing, in which case the views are left
        // untouched.
        if (isFinishing) return
        // Items with a blank open URL are dropped. For example, three items where one has a blank
        // URL leave two links, and if all are blank the default links are used.
        val list = raw.filter { LoginAgreementHelper.openUrlFor(it).isNotBlank() }
        if (list.isNotEmpty()) {
            // Stored only for a usable list, so after a fallback loginProtocolItems stays empty
            // and the post-login report sends nothing.
            loginProtocolItems = list
            findViewById<TextView>(R.id.agreement).text =
                LoginAgreementHelper.buildFromItems(list) { url ->
                    RouterActivity.start(this@LoginActivity_kt, url)
                }
            return
        }
        findViewById<TextView>(R.id.agreement).text = LoginAgreementHelper.buildDefaultFallback(
            { RouterActivity.start(this@LoginActivity_kt, AppConfig.USER_SERVER) },
            { RouterActivity.start(this@LoginActivity_kt, AppConfig.USER_PRIVACY) }
        )
    }

    /**
     * Sends the field contents as they are, with no format check here.
     */
    private fun login() {
        val params: MutableMap<String, String> = HashMap()
        params["mobile"] = findViewById<EditText>(R.id.mobile).text.toString()
        params["authenticationCode"] = findViewById<EditText>(R.id.code).text.toString()
        addSubscription(
            apiStores().login(params),
            object : ApiCallback<HttpResponse<*>>(this) {

                public override fun onSuccess(model: String) {

                    // The TypeToken gives Gson the element type for parsing the success payload
                    // into a UserInfoBean.
                    val type: Type = object : TypeToken<UserInfoBean?>() {
                    }.type
                    val userinfo =
                        Gson().fromJson<UserInfoBean>(model, type)
                    UserInfo.writeUserInfo(this@LoginActivity_kt, userinfo)

                    // A null openid is passed as an empty string.
                    viewModel.ensurePracticeOwner(userinfo.openid ?: "")
                    DataPointUtils.sensorsLogin()
                    // Relies on loginProtocolItems already filled by loadLoginProtocols. If the
                    // list never loaded, no report is made.
                    reportAgreementEmpowerAfterLogin()
                    val map: MutableMap<String, String> = HashMap()
                    map["\$element_content"] = "\u767B\u5F55"
                    // The register flag picks the login_type value for the analytics event and
                    // whether the home banner is shown.
                    if (userinfo.isRegisterAccount) {
                        map["login_type"] = "\u6CE8\u518C"
                        AppConfig.showHomeBanner=true
                    } else {
                        map["login_type"] = "\u767B\u5F55"
                        AppConfig.showHomeBanner=false
                    }
                    DataPointUtils.addSensorsButtonClick(map)
                    RxManager().post("login_success", "")
                    viewModel.setUserInfoBean(userinfo)
                    // Writes the same two preference values as the agree branch of
                    // getAgreementStatus.
                    spWelcome?.put("agree", 1)
                    spBrowse?.put("isBrowse", false)
                    StudyStatisticsManager.uploadRegisterStatistics(viewModel)
                    val url = intent.getStringExtra("url")
                    if (!StringUtils.isBlank(url))
                        RouterActivity.start(this@LoginActivity_kt, url)
                    // Runs on every successful login, after the optional route to the passed url.
                    finish()
                }
            }
        )
    }

    /**
     * Collects trimmed openIds and drops null or blank ones, so [" a ", "", null] becomes ["a"].
     * It then fires the request with empty handlers and does not add it to the screen's
     * subscriptions.
     */
    private fun reportAgreementEmpowerAfterLogin() {
        val openIds = loginProtocolItems.mapNotNull { p ->
            p.openId?.trim()?.takeIf { it.isNotEmpty() }
        }
        if (openIds.isEmpty()) return
        val map: MutableMap<String, Any> = HashMap()
        map["enter"] = "LOGIN"
        map["openIds"] = openIds
        apiStores().agreementEmpower(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {})
    }

    /**
     * Fetches app info. If an update is offered, the dialog gets getAgreementStatus as a callback,
     * otherwise getAgreementStatus runs directly, so the agreement dialog follows the update step.
     */
    private fun getUpdata() {
        addSubscription(
            apiStores().getAppInfo(),
            object : ApiCallback<HttpResponse<*>>(this) {

                public override fun onSuccess(model: String) {

                    val type: Type = object : TypeToken<UpdateBean?>() {
                    }.type
                    val updateBean =
                        Gson().fromJson<UpdateBean>(model, type)
                    // isIsAppCanUpdate decides whether to show the dialog at all, and
                    // isIsAppNeedUpdate is passed along for the dialog to use.
                    if (updateBean.isIsAppCanUpdate) {
                        DialogUtils.updateDialog(
                            this@LoginActivity_kt,
                            updateBean.isIsAppNeedUpdate,
                            { getAgreementStatus() },
                            updateBean.appUpdateUrl,
                            updateBean.appCanUpdateVersion,
                            updateBean.appCanUpdateContent
                        )
                    } else {
                        getAgreementStatus()

                    }
                }
            }
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The flag is cleared before the network call, so a quick refocus cannot start a second
        // check.
        if (isFirstFocus) {
            isFirstFocus = false
            getUpdata()
        }
    }

    private fun getAgreementStatus() {
        // Outside browse mode nothing is shown.
        if (!AppConfig.isBrowseMode(this)) {
            return
        }
        // Takes four callbacks: agree, decline, and one link each for the service and privacy
        // terms.
        DialogUtils.showStopTipDialog(this, { v ->
            viewModel.setIsAgreed(true)
            spWelcome?.put("agree", 1)
            spBrowse?.put("isBrowse", false)
        }, { v ->
            viewModel.setIsAgreed(false)
        },
            Clickable { v ->
                RouterActivity.start(
                    this@LoginActivity_kt,
                    LoginAgreementHelper.firstUrlOr(loginProtocolItems, 0, AppConfig.USER_SERVER)
                )
            },
            Clickable { v ->
                RouterActivity.start(
                    this@LoginActivity_kt,
                    LoginAgreementHelper.firstUrlOr(loginProtocolItems, 1, AppConfig.USER_PRIVACY)
                )
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login_kt

    }

    /**
     * Serves both as a ClickableSpan for styled text and as a View.OnClickListener, forwarding
     * either kind of click to the wrapped listener.
     */
    private class Clickable(private val mListener: View.OnClickListener) : ClickableSpan(),
        View.OnClickListener {

        public override fun onClick(v: View) {
            mListener.onClick(v)
        }

        /**
         * Draws the span underlined and in the paint's link colour.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = ds.linkColor
        }
    }

}
