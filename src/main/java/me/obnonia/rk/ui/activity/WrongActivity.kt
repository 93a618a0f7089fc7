/*
 * Shows the wrong-answer book for the subject currently set as local in the shared
 * GlobalViewModel. getWrong requests that subject's data, parses it with Gson and stores it in the
 * view model. The observer set up in initData then switches between the empty state and the list
 * with its counts. Both initData and onResume request only when a local subject exists; otherwise
 * the views keep their layout defaults. The two buttons open ExerciseActivity with different mode
 * strings and titles.
 */
package me.obnonia.rk.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_wrong.*
import me.obnonia.rk.R
import me.obnonia.rk.adapter.WrongAdapter
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.Wrong
import me.obnonia.rk.bean.oldbeans.ErrorBean
import me.obnonia.rk.ui.GlobalViewModel

class WrongActivity : BaseActivity() {
    lateinit var viewModel: GlobalViewModel
    /**
     * Stays empty until a local subject exists in the view model.
     */
    private var subjectOpenId: String = ""
    private lateinit var wrong: Wrong

    override fun getLayoutId(): Int {
        return R.layout.activity_wrong
    }

    override fun initData() {
        viewModel = BaseApplication.getInstance().globalViewModel
        findViewById<TextView>(R.id.toolbar_title).text = "错题本"
        if (viewModel.localSubject.value != null) {
            subjectOpenId = viewModel.localSubject.value!!.subjectOpenId
            getWrong(subjectOpenId)
        }
        viewModel.wrong.observe(this) {
            wrong=it
            // wrongNum alone chooses the empty state, whatever the list holds.
            if (it.wrongNum == 0) {
                wrong_empty.visibility = View.VISIBLE
                wrong_head.visibility = View.GONE
                wrong_text.visibility = View.GONE
                ctb_listview.visibility = View.GONE
            } else {
                // The counts get the "道" unit suffix: wrongNum 3 and wrongRecentNum 1 show "3道"
                // and "1道".
                wrong_num.text= it.wrongNum.toString() + "道"
                wrong_recent_num.text= it.wrongRecentNum.toString() + "道"
                // The adapter is rebuilt on every emission, so the list follows the latest
                // response.
                setWrongData(it.list)
                wrong_empty.visibility = View.GONE
                wrong_head.visibility = View.VISIBLE
                wrong_text.visibility = View.VISIBLE
                ctb_listview.visibility = View.VISIBLE
            }
        }
        findViewById<ImageView>(R.id.toolbar_subtitle_img).setOnClickListener{this.finish()}
        // Each button passes its own mode string to start() and then sets the matching title.
        wrong_recent_btn.setOnClickListener {
            ExerciseActivity.start(this, "WRONG_NUMBER_RECENT_ENTER")
            ExerciseActivity.setProcessTitle("最近错题")
        }
        wrong_num_btn.setOnClickListener {
            ExerciseActivity.start(this, "WRONG_NUMBER_ENTER")
            ExerciseActivity.setProcessTitle("全部错题")
        }
        wrong_empty_button.setOnClickListener {
            this.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Requesting again on every resume means that coming back from ExerciseActivity shows
        // newly recorded mistakes.
        if (viewModel.localSubject.value != null) {
            subjectOpenId = viewModel.localSubject.value!!.subjectOpenId
            getWrong(subjectOpenId)
        }
    }

    companion object instance {
        fun start(context: Context) {
            context.startActivity(Intent(context, WrongActivity::class.java))
        }
    }

    private fun setWrongData(data: List<Wrong.Wrong_listitem>) {
        val layoutManager = LinearLayoutManager(this)
        val adapter = WrongAdapter(this,ctb_listview, data, R.layout.item_wrong)
        ctb_listview.layoutManager = layoutManager
        ctb_listview.adapter = adapter
    }

    private fun getWrong(subjectOpenId: String) {
        addSubscription(apiStores().getWrong(subjectOpenId), object : ApiCallback<HttpResponse<*>>(this) {
            override fun onSuccess(model: String) {
                val gson = Gson()
                val type = object : TypeToken<Wrong>() {}.type
                // This local variable shadows the field; the field is set only in the observer.
                val wrong: Wrong = gson.fromJson(model, type)
                viewModel.setWrong(wrong)
            }
            // After the base handling, a failed request shows the same empty state as wrongNum 0,
            // but it leaves earlier count texts in place.
            override fun onError(e: Throwable) {
                super.onError(e)
                wrong_empty.visibility = View.VISIBLE
                wrong_head.visibility = View.GONE
                wrong_text.visibility = View.GONE
                ctb_listview.visibility = View.GONE
            }

            // A business error returned by the server closes the screen after the base handling.
            override fun onBusinessError(code: String?, metadata: ErrorBean?, errorMsg: String?) {
                super.onBusinessError(code, metadata, errorMsg)
                this@WrongActivity.finish()
            }
        })
    }

}
