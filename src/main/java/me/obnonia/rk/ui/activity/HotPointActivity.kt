/*
 * Shows a standalone HotPointFragment on its own screen.
 */
package me.obnonia.rk.ui.activity

import android.content.Context
import android.content.Intent

import me.obnonia.rk.R
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.ui.fragment.HotPointFragment

class HotPointActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_hot_point

    override fun initData() {
        val manager = supportFragmentManager
        // The fragment is added only when the container is empty. After the activity is recreated,
        // the fragment the manager restores is kept rather than replaced. commitNow applies the
        // change before initData returns.
        if (manager.findFragmentById(R.id.hot_point_activity_container) == null) {
            manager.beginTransaction()
                .replace(R.id.hot_point_activity_container, HotPointFragment.newStandalone())
                .commitNow()
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, HotPointActivity::class.java))
        }
    }
}
