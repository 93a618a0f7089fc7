/*
 * Shows the collection summary for the locally selected subject and leads into collected-exercise
 * sessions. initData wires the toolbar and the buttons once. Each onResume then requests the
 * subject's Collect, and the callback passes the parsed result, or null on error, to setCollect.
 * setCollect switches between the empty panel and the header with the layer list.
 */
package me.obnonia.rk.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import me.obnonia.rk.R
import me.obnonia.rk.adapter.CollectAdapter
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.Collect
import me.obnonia.rk.ui.GlobalViewModel

/**
 * Collections of the current local subject, listed by layer. It opens the recent or all collected
 * exercises, or one layer's through CollectAdapter.
 */
class CollectActivity : BaseActivity() {
    /**
     * Shared GlobalViewModel taken from the application in initData. onResume reads localSubject
     * from it, so reading it before initData has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: GlobalViewModel

    override fun getLayoutId(): Int {
        return R.layout.activity_collect
    }

    override fun initData() {
        viewModel = BaseApplication.getInstance().globalViewModel
        findViewById<TextView>(R.id.toolbar_title).text = "收藏夹"
        findViewById<ImageView>(R.id.toolbar_subtitle_img).setOnClickListener { finish() }
        findViewById<View>(R.id.collect_recent_btn).setOnClickListener {
            // startActivity only queues the launch, so the process title set on the next line is
            // already in place when the exercise screen is created.
            ExerciseActivity.start(this, "COLLECT_NUMBER_RECENT_ENTER")
            ExerciseActivity.setProcessTitle("最近收藏")
        }
        findViewById<View>(R.id.collect_num_btn).setOnClickListener {
            ExerciseActivity.start(this, "COLLECT_NUMBER_ENTER")
            ExerciseActivity.setProcessTitle("全部收藏")
        }
        findViewById<View>(R.id.collect_empty_button).setOnClickListener { finish() }
    }

    /**
     * Fetches on every resume, so counts follow changes made in the exercise screen.
     */
    override fun onResume() {
        super.onResume()
        // With no local subject no request is sent, and the views keep their previous state.
        viewModel.localSubject.value?.let { getCollection(it.subjectOpenId) }
    }

    private fun setCollect(collect: Collect?) {
        // Empty also covers a zero total with a non-zero recent count; for example, collectNum 0
        // and collectRecentNum 5 still show the empty panel.
        val empty = collect == null || collect.collectNum == 0
        findViewById<View>(R.id.collect_empty).visibility = if (empty) View.VISIBLE else View.GONE
        findViewById<View>(R.id.collect_head).visibility = if (empty) View.GONE else View.VISIBLE
        val listView = findViewById<RecyclerView>(R.id.collect_listview)
        listView.visibility = if (empty) View.GONE else View.VISIBLE
        // The null check lets Kotlin smart-cast collect to non-null below; empty already includes
        // it.
        if (collect == null || empty) return
        findViewById<TextView>(R.id.collect_num).text = collect.collectNum.toString() + "道"
        findViewById<TextView>(R.id.collect_recent_num).text = collect.collectRecentNum.toString() + "道"
        listView.layoutManager = LinearLayoutManager(this)
        // Every call builds a new layout manager and adapter over a fresh mutable copy of
        // collect.list, so each resume replaces the whole list.
        listView.adapter = CollectAdapter(this, listView, collect.list.toMutableList(), R.layout.item_collect)
    }

    private fun getCollection(subjectOpenId: String) {
        addSubscription(apiStores().getCollection(subjectOpenId), object : ApiCallback<HttpResponse<*>>(this) {
            override fun onSuccess(model: String) {
                // The success body arrives as a JSON string, and Gson maps it onto Collect.
                setCollect(Gson().fromJson(model, Collect::class.java))
            }

            override fun onError(e: Throwable) {
                // The base handling runs first, then the screen falls back to the empty state.
                super.onError(e)
                setCollect(null)
            }
        })
    }

    /**
     * start passes no extras; the screen takes its subject from the shared view model.
     */
    companion object instance {
        fun start(context: Context) {
            context.startActivity(Intent(context, CollectActivity::class.java))
        }
    }
}
