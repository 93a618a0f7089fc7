/*
 * Drives the "mine" profile screen: it shows the signed-in user's masked phone number, wires the
 * menu entries to their activities, and decides which equity-card and VIP-bag views appear. Login
 * state arrives through the app-wide GlobalViewModel's userInfoBean. A bean whose openid and
 * mobile are both "logout" stands for signed out, and initData posts that bean itself when
 * UserInfo reports no login. Each onResume binds the click handlers again and calls
 * requestEquityCardUrl. When a purchase URL exists, that chains into requestEquityCardStatus,
 * which picks between the no-card image and the card frame and adds or removes the VIP-bag entry
 * through setVipBagVisible. Share data is fetched once in initData and read later by the share
 * click.
 */
package me.obnonia.rk.ui.fragment

import android.app.Dialog
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import me.obnonia.rk.R
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseFragment
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.baseapp.UserInfo
import me.obnonia.rk.bean.engbeans.EquityCardStatus
import me.obnonia.rk.bean.engbeans.EquityCardUrl
import me.obnonia.rk.bean.oldbeans.ErrorBean
import me.obnonia.rk.bean.oldbeans.ShareBean
import me.obnonia.rk.bean.oldbeans.UserInfoBean
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.ui.activity.AskActivity
import me.obnonia.rk.ui.activity.AugreementActivity
import me.obnonia.rk.ui.activity.CollectActivity
import me.obnonia.rk.ui.activity.HotPointActivity
import me.obnonia.rk.ui.activity.InfoProtectActivity
import me.obnonia.rk.ui.activity.LoginActivity_kt
import me.obnonia.rk.ui.activity.RouterActivity
import me.obnonia.rk.ui.activity.WebActivity
import me.obnonia.rk.ui.activity.WrongActivity
import me.obnonia.rk.ui.activity.mine.HotQuestionActivity
import me.obnonia.rk.ui.activity.mine.MockRecordActivity
import me.obnonia.rk.ui.activity.mine.SettingActivity
import me.obnonia.rk.util.DensityUtils
import me.obnonia.rk.util.EquityCardManager
import me.obnonia.rk.util.GsonUtils
import me.obnonia.rk.util.SystemUtils
import me.obnonia.rk.widget.aliyun.ToastUtils

class MineFragment: BaseFragment() {
    /**
     * Assigned in initData from BaseApplication, so it is the same instance other screens update.
     * Any use before initData throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: GlobalViewModel

    /**
     * Tracks what the header currently shows. Only the mine_login click reads it; every other
     * gated entry asks UserInfo.isLogin directly.
     */
    private var isLogin = false // 登录状态
    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    /**
     * Read by the share click and replaced whenever getShare's response arrives.
     */
    var shareInfo: ShareBean? = null

    /**
     * 监听登录成功
     */
    override fun initData() {
        viewModel = BaseApplication.getInstance().globalViewModel
        shareInfo = ShareBean()
        getShare()
        // Runs on every userInfoBean post, including the sentinel bean posted below, so the header
        // follows login and logout made anywhere in the app.
        viewModel.userInfoBean.observe(this) {
            // Both fields equal to "logout" is the signed-out marker used in this file; any other
            // bean is rendered as a signed-in user.
            if (it.openid == "logout" && it.mobile == "logout") {
                requireView().findViewById<TextView>(R.id.mine_login).text = "点击登录"
                requireView().findViewById<TextView>(R.id.mine_tip).text = "登录同步刷题信息"
                isLogin = false
            }else {
                // Expects mobile to have at least four characters, since the loop below indexes
                // back four places from the end.
                val phone = it.mobile.toCharArray()

                val lastFourChars: MutableList<Char> = java.util.ArrayList()
                // j counts down 4, 3, 2, 1, picking phone[size-4] through phone[size-1] in order;
                // for 13812345678 this yields 5678.
                var j = 4
                while (lastFourChars.size < 4) {
                    lastFourChars.add(phone[phone.size - j])
                    j--
                }
                val lastFour = lastFourChars.joinToString("")

                val maskedChars: MutableList<Char> = java.util.ArrayList()
                var i = 0
                for (char in phone) {
                    // Positions 3 through 6 are replaced, so 13812345678 becomes 138****5678. A
                    // shorter number only has the positions it actually reaches in that range
                    // masked.
                    if (i in 3..6) {
                        maskedChars.add('*')
                    } else {
                        maskedChars.add(char)
                    }
                    i++
                }
                val maskedMobile = maskedChars.joinToString("")
                // The title shows the fixed prefix plus the last four digits, and the tip line
                // shows the masked number.
                requireView().findViewById<TextView>(R.id.mine_login).text = "考生$lastFour"
                requireView().findViewById<TextView>(R.id.mine_tip).text = maskedMobile
                isLogin = true
            }
        }
        // With no stored login, posting the sentinel bean makes the observer above render the
        // signed-out header.
        if (!UserInfo.isLogin(activity))
        {
            val mUserInfoBean = UserInfoBean()
            mUserInfoBean.openid = "logout"
            mUserInfoBean.mobile = "logout"
            viewModel.setUserInfoBean(mUserInfoBean)
        }
    }

    /**
     * Runs on every return to the screen, so the equity-card views are refreshed each time. All
     * click listeners are set again, each replacing the previous one.
     */
    override fun onResume() {
        super.onResume()
        requestEquityCardUrl()

        // Resets the header directly whenever the stored login is gone, whether or not the view
        // model has posted the sentinel.
        if (!UserInfo.isLogin(activity)) {
            requireView().findViewById<TextView>(R.id.mine_login).text = "点击登录"
            requireView().findViewById<TextView>(R.id.mine_tip).text = "登录同步刷题信息"
            isLogin = false
        }

        requireView().findViewById<TextView>(R.id.mine_login).setOnClickListener {
            // When the user is already signed in, the header click does nothing.
            if (!isLogin) {
                activity?.let { LoginActivity_kt.instance.start(it) }
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.mine_rmwt).setOnClickListener { activity?.let { HotQuestionActivity.instance.start(it) } }
        requireView().findViewById<RelativeLayout>(R.id.mine_hot_point).setOnClickListener {
            activity?.let { HotPointActivity.start(it) }
        }

        //设置
        requireView().findViewById<RelativeLayout>(R.id.mine_sz).setOnClickListener{ activity?.let { SettingActivity.instance.start(it) } }

        //收藏
        requireView().findViewById<TextView>(R.id.mine_cjd).setOnClickListener{
            // The collection, wrong-question and mock-record entries share this pattern: open the
            // target when signed in, otherwise open the login screen.
            if (UserInfo.isLogin(activity)) {
                activity?.let { CollectActivity.instance.start(it) }
            }else{
                activity?.let { LoginActivity_kt.instance.start(it) }
            }
        }

        //错题包
        requireView().findViewById<TextView>(R.id.mine_ctb).setOnClickListener{
            if (UserInfo.isLogin(activity)) {
                activity?.let { WrongActivity.instance.start(it)}
            }else{
                activity?.let { LoginActivity_kt.instance.start(it) }
            }
        }
        //模考记录
        requireView().findViewById<TextView>(R.id.mine_mkjl).setOnClickListener{
            if (UserInfo.isLogin(activity)) {
                activity?.let {MockRecordActivity.instance.start(it)}
            }else{
                activity?.let { LoginActivity_kt.instance.start(it) }
            }
        }

        //备考
        requireView().findViewById<TextView>(R.id.mine_cycx).setOnClickListener{
            // The dialog is built anew on each click. Its three rows open fixed web pages through
            // RouterActivity, and the cancel row dismisses it.
            if (activity!= null) {
                var customDialog: Dialog? = null
                customDialog = activity?.let { it1 -> Dialog(it1, R.style.CardDialogStyle) }
                val dialogView = View.inflate(activity, R.layout.dialog_cycx, null)
                //设置自定义布局
                val dialog1 = dialogView.findViewById<TextView>(R.id.dialog_cycx1)
                val dialog2 = dialogView.findViewById<TextView>(R.id.dialog_cycx2)
                val dialog3 = dialogView.findViewById<TextView>(R.id.dialog_cycx3)
                val dialog_cancel = dialogView.findViewById<TextView>(R.id.dialog_cancel)
                dialog1.setOnClickListener{
                    RouterActivity.start(activity, "https://exam-guide.example/eros-puyu/EnglishAB/examSpots/detail?openId=OPEN_ID_PLACEHOLDER")
                }

                dialog2.setOnClickListener{
                    RouterActivity.start(activity, "https://www.ruankao.org.cn/guide/main.html")
                }

                dialog3.setOnClickListener{
                    RouterActivity.start(activity, "https://www.ruankao.org.cn/exam/plan.html")
                }
                dialog_cancel.setOnClickListener { customDialog?.dismiss() }

                customDialog?.setContentView(dialogView)

                val windowManager = activity!!.windowManager
                val display = windowManager.defaultDisplay
                val lp = customDialog?.window!!.attributes
                val displayMetrics = DisplayMetrics()

                display.getMetrics(displayMetrics)

                // Width is the screen width divided by 1.1 and truncated, e.g. 1080 px gives 981
                // px. Height is 250 dp converted to pixels, and the window sits at the bottom.
                lp.width = (displayMetrics.widthPixels / 1.1).toInt() //设置宽度
                lp.height = DensityUtils.dip2px(activity, 250f)
                lp.gravity = Gravity.BOTTOM
                customDialog!!.window!!.attributes = lp
                customDialog?.show()
            }
        }

        //给应用评分
        requireView().findViewById<RelativeLayout>(R.id.mine_gappdz).setOnClickListener{
            // Rating, feedback and sharing require login. The return@setOnClickListener label
            // leaves only this click handler.
            if (!UserInfo.isLogin(activity))
            {
                activity?.let { LoginActivity_kt.instance.start(it) }
                return@setOnClickListener
            }
            SystemUtils.startAppMarket(activity)}

        //留言反馈
        requireView().findViewById<RelativeLayout>(R.id.mine_lyfk).setOnClickListener{
            if (!UserInfo.isLogin(activity))
            {
                activity?.let { LoginActivity_kt.instance.start(it) }
                return@setOnClickListener
            }
            AskActivity.start(activity)
        }

        //软件协议
        requireView().findViewById<RelativeLayout>(R.id.mine_ckxy).setOnClickListener{ AugreementActivity.start(activity) }

        //信息保护
        requireView().findViewById<RelativeLayout>(R.id.mine_xxbh).setOnClickListener{ InfoProtectActivity.start(activity) }

        //分享好友
        requireView().findViewById<RelativeLayout>(R.id.mine_fxhy).setOnClickListener{
            if (!UserInfo.isLogin(activity))
            {
                activity?.let { LoginActivity_kt.instance.start(it) }
                return@setOnClickListener
            }
            // Until getShare returns, shareInfo is the empty ShareBean from initData, so its url, title
            // and content may be unset.
            val web = UMWeb(shareInfo?.url)
            web.title = shareInfo?.title
            // The thumbnail is always the bundled app icon, whatever the server returned.
            web.setThumb(UMImage(activity, R.mipmap.icon_app_512_rectangle))
            web.description = shareInfo?.content
            // The share panel offers only QQ and WeChat, and the outcome is reported to
            // shareListener.
            ShareAction(activity)
                .withMedia(web)
                .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN)
                .setCallback(shareListener).open()

        }

        //权益卡
        requireView().findViewById<ImageView>(R.id.ivNoEquityCard).setOnClickListener {
            // Both the no-card image and the card frame lead to the same purchase flow.
            requestBuyEquityCard()
        }

        //权益卡
        requireView().findViewById<FrameLayout>(R.id.flHasEquityCard).setOnClickListener {
            requestBuyEquityCard()
        }

        requireView().findViewById<View>(R.id.mine_vip_bag).setOnClickListener {
            // This entry is only in the grid while setVipBagVisible(true) has placed it there.
            requestVipBagList()
        }

    }

    /**
     * Only error and cancel give feedback, as long toasts; start and success do nothing.
     */
    private val shareListener: UMShareListener = object : UMShareListener {
        /**
         * @descrption 分享开始的回调
         * @param platform 平台类型
         */
        override fun onStart(platform: SHARE_MEDIA) {}

        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        override fun onResult(platform: SHARE_MEDIA) {

        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        override fun onError(platform: SHARE_MEDIA, t: Throwable) {
            // The toast text is the fixed failure prefix followed by the throwable's message.
            Toast.makeText(activity, "分享失败" + t.message, Toast.LENGTH_LONG).show()
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        override fun onCancel(platform: SHARE_MEDIA) {
            Toast.makeText(activity, "取消分享", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called once from initData. A later response replaces shareInfo; business errors leave it as it
     * was.
     */
    private fun getShare(){
        val observable = apiStores().share
        addSubscription(observable, object : ApiCallback<HttpResponse<*>?>(activity) {
            override fun onSuccess(model: String) {
                // The payload arrives as a JSON string and is parsed straight into a ShareBean.
                val type = object : TypeToken<ShareBean?>() {}.type
                shareInfo = Gson().fromJson(model, type)
            }

            override fun onBusinessError(code: String?, metadata: ErrorBean?, errorMsg: String?) {
            }
        })
    }

    /**
     * Chooses between the two card views from the server's open flag and keeps EquityCardManager's
     * saved flag in step with it. In this file it is called only from requestEquityCardUrl, after
     * a non-empty purchase URL.
     */
    fun requestEquityCardStatus() {
        if (UserInfo.isLogin(activity)) {
            val observable = apiStores().equityCardStatus(UserInfo.getUserInfo(activity).openid)
            addSubscription(observable, object : ApiCallback<HttpResponse<*>?>(activity) {

                override fun onSuccess(model: String) {
                    val beans = GsonUtils.fromJson(model, EquityCardStatus::class.java)

                    // Not open: clear the saved flag, show the no-card image so the user can buy,
                    // and drop the VIP-bag entry.
                    if (!beans.open) {
                        EquityCardManager.deleteUserOpenEquityCard()
                        requireView().findViewById<ImageView>(R.id.ivNoEquityCard).visibility =
                            View.VISIBLE
                        requireView().findViewById<FrameLayout>(R.id.flHasEquityCard).visibility =
                            View.GONE
                        setVipBagVisible(false)
                        return
                    }

                    // Open: persist the flag, show the card frame with the time text from the
                    // response, and add the VIP-bag entry.
                    EquityCardManager.saveUserOpenEquityCard()

                    requireView().findViewById<ImageView>(R.id.ivNoEquityCard).visibility =
                        View.GONE
                    requireView().findViewById<FrameLayout>(R.id.flHasEquityCard).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvEquityCardTime).text = beans.time
                    setVipBagVisible(true)
                }
            })
        } else {
            // When signed out, this applies the same state as a closed card, with the no-card
            // image visible.
            EquityCardManager.deleteUserOpenEquityCard()
            requireView().findViewById<ImageView>(R.id.ivNoEquityCard).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.flHasEquityCard).visibility = View.GONE
            setVipBagVisible(false)
        }
    }

    /**
     * Acts as a gate. An empty purchase URL hides the card feature entirely, with both card views
     * GONE, while a non-empty one triggers the status request that picks which view to show.
     */
    private fun requestEquityCardUrl() {
        if (UserInfo.isLogin(activity)) {
            val observable = apiStores().equityCardBuyUrl(UserInfo.getUserInfo(activity).openid)
            addSubscription(observable, object : ApiCallback<HttpResponse<*>?>(activity) {
                override fun onSuccess(model: String) {
                    val beans = GsonUtils.fromJson(model, EquityCardUrl::class.java)
                    if (beans.url.isNotEmpty()) {
                        requestEquityCardStatus()
                    } else {
                        EquityCardManager.deleteUserOpenEquityCard()
                        requireView().findViewById<ImageView>(R.id.ivNoEquityCard).visibility =
                            View.GONE
                        requireView().findViewById<FrameLayout>(R.id.flHasEquityCard).visibility =
                            View.GONE
                        setVipBagVisible(false)
                    }
                }
            })
        } else {
            // When signed out, this hides both card views, unlike the signed-out branch of
            // requestEquityCardStatus, which shows the no-card image.
            EquityCardManager.deleteUserOpenEquityCard()
            requireView().findViewById<ImageView>(R.id.ivNoEquityCard).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.flHasEquityCard).visibility = View.GONE
            setVipBagVisible(false)
        }
    }

    /**
     * Fetches the same purchase URL as requestEquityCardUrl but opens it in WebActivity. A
     * progress dialog is shown when the request starts and hidden in each of the other callbacks.
     */
    private fun requestBuyEquityCard() {
        if (UserInfo.isLogin(activity)) {
            val observable = apiStores().equityCardBuyUrl(UserInfo.getUserInfo(activity).openid)
            addSubscription(observable, object : ApiCallback<HttpResponse<*>?>(activity) {
                override fun onStart() {
                    super.onStart()
                    showProgressDialog()
                }

                override fun onFinish() {
                    super.onFinish()
                    hideProgressDialog()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    hideProgressDialog()
                }

                override fun onBusinessError(code: String?, metadata: ErrorBean?, errorMsg: String?) {
                    super.onBusinessError(code, metadata, errorMsg)
                    hideProgressDialog()
                }

                override fun onSuccess(model: String) {
                    // The dialog is hidden before parsing. An empty url opens nothing and gives no
                    // message.
                    hideProgressDialog()
                    val beans = GsonUtils.fromJson(model, EquityCardUrl::class.java)
                    if (beans.url.isNotEmpty()) {
                        WebActivity.start(activity, beans.url)
                    }
                }
            })
        } else {
            // When signed out, this hides both card views and the VIP bag and clears the saved
            // flag without prompting for login.
            requireView().findViewById<ImageView>(R.id.ivNoEquityCard).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.flHasEquityCard).visibility = View.GONE
            setVipBagVisible(false)
            EquityCardManager.deleteUserOpenEquityCard()
        }
    }

    /**
     * Moves mine_vip_bag in and out of the mine_grid_more grid rather than only toggling
     * visibility, so a hidden entry takes no grid cell.
     */
    fun setVipBagVisible(visible: Boolean) {
        val grid = requireView().findViewById<GridLayout>(R.id.mine_grid_more)
        if (visible) {
            // The entry is inserted only when it has no parent, so repeated calls with true do not
            // add it twice.
            if (requireView().findViewById<RelativeLayout>(R.id.mine_vip_bag).parent == null) {
                val targetIndex =
                    grid.indexOfChild(requireView().findViewById<RelativeLayout>(R.id.mine_ckxy))
                // Places the entry right after mine_ckxy, e.g. ckxy at index 5 gives index 6. If
                // ckxy is not in the grid, the entry goes to index 3, or to the end when the grid
                // has fewer than three children.
                val insertIndex = if (targetIndex >= 0) {
                    targetIndex + 1
                } else {
                    minOf(3, grid.childCount)
                }
                grid.addView(requireView().findViewById<RelativeLayout>(R.id.mine_vip_bag), insertIndex)
            }
            requireView().findViewById<RelativeLayout>(R.id.mine_vip_bag).visibility = View.VISIBLE
        } else {
            // Sets the entry to GONE, then removes it when its parent is a GridLayout.
            requireView().findViewById<RelativeLayout>(R.id.mine_vip_bag).visibility = View.GONE
            (requireView().findViewById<RelativeLayout>(R.id.mine_vip_bag).parent as? GridLayout)?.removeView(
                requireView().findViewById<RelativeLayout>(R.id.mine_vip_bag)
            )
        }
    }

    /**
     * Uses the same progress-dialog handling as requestBuyEquityCard, but calls vipBagList and
     * also toasts business error messages. When signed out it does nothing.
     */
    private fun requestVipBagList() {
        if (UserInfo.isLogin(activity)) {
            val observable = apiStores().vipBagList()
            addSubscription(observable, object : ApiCallback<HttpResponse<*>?>(activity) {
                override fun onStart() {
                    super.onStart()
                    showProgressDialog()
                }

                override fun onFinish() {
                    super.onFinish()
                    hideProgressDialog()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    hideProgressDialog()
                }

                override fun onBusinessError(code: String?, metadata: ErrorBean?, errorMsg: String?) {
                    super.onBusinessError(code, metadata, errorMsg)
                    hideProgressDialog()
                    ToastUtils.show(activity, errorMsg)
                }

                override fun onSuccess(model: String) {
                    hideProgressDialog()
                    val beans = GsonUtils.fromJson(model, EquityCardUrl::class.java)
                    // The response is parsed as EquityCardUrl and only its userCardUrl is used; if
                    // it is empty, nothing opens.
                    if (beans.userCardUrl.isNotEmpty()) {
                        WebActivity.start(activity, beans.userCardUrl)
                    }
                }
            })
        }
    }
}
