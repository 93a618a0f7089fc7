/*
 * Builds the settings screen: it fills in the cache size and theme label, shows the cancel-account
 * and logout rows only to logged-in users, and wires each row to a dialog or another screen.
 * Logout runs through a confirm dialog, then logout(), which sends the API request and, on
 * success, clears the stored user, pushes a placeholder user into the shared GlobalViewModel and
 * closes the screen. The viewModel field must be set in initData before that success callback
 * runs.
 */
package me.obnonia.rk.ui.activity.mine

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import me.obnonia.rk.R
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.baseapp.CustomerService
import me.obnonia.rk.baseapp.UserInfo
import me.obnonia.rk.bean.oldbeans.UserInfoBean
import me.obnonia.rk.practice.PracticeV2Sync
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.ui.activity.WriteOffWebActivity
import me.obnonia.rk.util.DensityUtils
import me.obnonia.rk.util.SystemUtils
import me.obnonia.rk.util.ThemeModeManager

class SettingActivity : BaseActivity() {

    /**
     * Taken from the application-wide instance, so any change made here is visible to every other
     * observer of that view model; reading it before initData has set it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: GlobalViewModel

    companion object instance {
        /**
         * Launches the screen with a bare intent and no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, SettingActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initData() {
        viewModel = BaseApplication.getInstance().globalViewModel
        findViewById<TextView>(R.id.toolbar_title).text = "设置"
        val tvCache = findViewById<TextView>(R.id.setting_cache)
        tvCache.text = SystemUtils.getTotalCacheSize(this)
        findViewById<TextView>(R.id.setting_theme).text = ThemeModeManager.getModeLabel(this)

        // 注销账号与退出登录仅登录用户可见
        if (UserInfo.isLogin(this)) {
            // Visibility is decided once per initData call, so a login state change while this
            // screen is open is not reflected until it runs again.
            findViewById<ConstraintLayout>(R.id.setting_cancel_account).visibility = View.VISIBLE
            findViewById<TextView>(R.id.setting_logout).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.setting_cancel_account).visibility = View.GONE
            findViewById<TextView>(R.id.setting_logout).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.toolbar_subtitle_img).setOnClickListener {
            finish()
        }
        // 退出登录
        findViewById<TextView>(R.id.setting_logout).setOnClickListener {
            // A new dialog is built on every click, so the cancel and confirm listeners always act
            // on the dialog that owns them.
            val dialog = Dialog(this, R.style.NormalDialogStyle)
            val view = View.inflate(this, R.layout.dialog_islogout, null)
            val tvCancel = view.findViewById<TextView>(R.id.dialog_iscontinue_restart)
            val tvSure = view.findViewById<TextView>(R.id.dialog_iscontinue_continue)
            tvCancel.setOnClickListener { dialog.dismiss() }
            tvSure.setOnClickListener {
                dialog.dismiss()
                logout()
            }
            dialog.setContentView(view)
            val window = dialog.window!!
            val lp: WindowManager.LayoutParams = window.attributes
            // The dialog is three quarters of the screen width, for example 1080 px wide gives 810
            // px, and its height wraps the content.
            lp.width = (DensityUtils.getScreenWidth(this) * 0.75f).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.CENTER
            window.attributes = lp
            // Showing a dialog while the activity is finishing can fail because its window is
            // going away, so the show is skipped then.
            if (!this.isFinishing && !dialog.isShowing) {
                dialog.show()
            }
        }
        // 客服授权
        findViewById<TextView>(R.id.setting_customer_authorization).setOnClickListener {
            CustomerService.showCustomerServiceSettings(this)
        }
        // 关于我们
        findViewById<ConstraintLayout>(R.id.setting_aboutus).setOnClickListener {
            AboutUsActivity.start(this)
        }
        // 外观模式
        findViewById<ConstraintLayout>(R.id.setting_appearance).setOnClickListener {
            val modes = arrayOf("跟随系统", "浅色模式", "深色模式")
            // The preselected row comes from getSelectedIndex, and the index the user picks is
            // turned back into a mode by modeForIndex, so both must follow the order of the modes
            // array: 0 follows the system, 1 is light and 2 is dark.
            AlertDialog.Builder(this)
                .setTitle("外观模式")
                .setSingleChoiceItems(modes, ThemeModeManager.getSelectedIndex(this)) { dialog, which ->
                    findViewById<TextView>(R.id.setting_theme).text = modes[which]
                    dialog.dismiss()
                    // The label is updated and the dialog closed before the new mode is applied.
                    ThemeModeManager.setMode(this, ThemeModeManager.modeForIndex(which))
                }
                .setNegativeButton("取消", null)
                .show()
        }
        // 清除缓存
        findViewById<ConstraintLayout>(R.id.setting_clear_cache).setOnClickListener {
            val dialog = Dialog(this, R.style.NormalDialogStyle)
            val view = View.inflate(this, R.layout.dialog_clear_cache, null)
            val tvClearCacheCancel = view.findViewById<TextView>(R.id.dialog_iscontinue_restart)
            val tvClearCacheSure = view.findViewById<TextView>(R.id.dialog_iscontinue_continue)
            tvClearCacheCancel.setOnClickListener { dialog.dismiss() }
            tvClearCacheSure.setOnClickListener {
                dialog.dismiss()
                // The local cache is cleared and the label set to 0K only inside the callback
                // given to clearCache, so nothing changes on screen until that callback runs.
                PracticeV2Sync.clearCache {
                    SystemUtils.clearAllCache(this)
                    findViewById<TextView>(R.id.setting_cache).text = "0K"
                }
            }
            dialog.setContentView(view)
            val window = dialog.window!!
            val lp: WindowManager.LayoutParams = window.attributes
            lp.width = (DensityUtils.getScreenWidth(this) * 0.75f).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.CENTER
            window.attributes = lp
            // Unlike the logout dialog, this one is shown without checking whether the activity is
            // finishing.
            dialog.show()
        }
        // 注销账号
        findViewById<ConstraintLayout>(R.id.setting_cancel_account).setOnClickListener {
            WriteOffWebActivity.start(this)
        }
    }

    /** 调用接口退出登录 */
    private fun logout() {
        // Only onSuccess is overridden; a failed request leaves the user logged in and the screen
        // open.
        addSubscription(apiStores().logout(), object : ApiCallback<HttpResponse<*>>(this) {
            override fun onSuccess(model: String) {
                // If clearing stored user info reports false, no toast is shown, the view model is
                // left as it is and the screen stays open.
                if (!UserInfo.clearUserInfo(this@SettingActivity)) return
                showToast("已登出")
                // The placeholder bean carries the literal "logout" in mobile, openid and token,
                // and it replaces the current user in the shared view model.
                val bean = UserInfoBean()
                bean.mobile = "logout"
                bean.openid = "logout"
                bean.token = "logout"
                viewModel.setUserInfoBean(bean)
                finish()
            }
        })
    }
}
