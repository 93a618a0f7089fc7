/*
 * Shows a static about page with a title and a fixed version label; the toolbar image closes it,
 * and start opens it from any Context.
 */
package me.obnonia.rk.ui.activity.mine

import android.content.Context
import android.content.Intent

import kotlinx.android.synthetic.main.activity_about_us.*

import me.obnonia.rk.R
import me.obnonia.rk.base.BaseActivity

class AboutUsActivity : BaseActivity() {
    override fun initData() {
        toolbar_title.text = "关于我们"

        aboutus_version.text = "软件版本：1.7.4"

        toolbar_subtitle_img.setOnClickListener { finish() }

    }


    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AboutUsActivity::class.java))
        }
    }

}
