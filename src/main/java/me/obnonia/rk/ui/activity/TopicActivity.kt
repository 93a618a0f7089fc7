/*
 * Shows the activity_topic layout only, with an empty initData and no data loading.
 */
package me.obnonia.rk.ui.activity

import me.obnonia.rk.R
import me.obnonia.rk.base.BaseActivity

class TopicActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_topic
    }

    override fun initData() {

    }

}
