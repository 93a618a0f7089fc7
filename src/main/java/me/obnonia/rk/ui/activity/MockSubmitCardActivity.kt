/*
 * Builds the answer card for a running mock exam and submits it. The card takes the exercises from
 * the live MockActivity and groups consecutive runs of the same type into sections for a nested
 * RecyclerView adapter. The submit button opens a confirmation dialog with the answered and
 * unanswered counts. Confirming posts the answers and the remaining time. On a non-null reply, the
 * result goes into the shared view model and MockResultActivity opens. After that the temporary
 * mock state is cleared, and MockActivity and this screen close. PracticePreferences owner checks
 * in initData and onResume close the screen when it is not the current owner.
 */
package me.obnonia.rk.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import me.obnonia.rk.R
import me.obnonia.rk.adapter.MockSubmitCardOutAdapter
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.Answer
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.MockSubmit
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.SharedPreferencesUtils

class MockSubmitCardActivity : BaseActivity() {

    var mockActivity: MockActivity? = null
    lateinit var viewModel: GlobalViewModel

    override fun initData() {
        // If this activity cannot be bound as owner, it closes before any view is set up.
        if (!PracticePreferences.bindOwner(this)) {finish(); return}
        viewModel = BaseApplication.getInstance().globalViewModel
        findViewById<TextView>(R.id.toolbar_title).text = "答题卡"
        mockActivity = MockActivity.getInstance_()
        // Also closes when the found MockActivity is not the current owner, so the card is built
        // only from the owning exam.
        if (mockActivity!= null && !PracticePreferences.isCurrentOwner(mockActivity!!)) { finish(); return }
        findViewById<TextView>(R.id.mock_submit_title).text = "软考通"
        if (mockActivity != null) {
            // listOfExercise must be non-empty here, since element 0 is read. Sections are
            // consecutive runs of one type: types A,A,B,A give [[A,A],[B],[A]]. A type that
            // reappears later starts a new section.
            var type = mockActivity!!.listOfExercise[0].type
            var item: MutableList<ExerciseDatabaseBean> = ArrayList()
            val items: MutableList<List<ExerciseDatabaseBean>> = ArrayList()
            mockActivity!!.listOfExercise.forEach {
                if (type == it.type) { item.add(it) }
                else { type = it.type; items.add(item); item = ArrayList(); item.add(it) }
            }
            // The loop adds a run only when the type changes, so the final run is appended here.
            items.add(item)
            val layoutManager = LinearLayoutManager(this)
            val cardAdapter = MockSubmitCardOutAdapter(this,findViewById(R.id.single_card),items,R.layout.item_card_out)
            findViewById<RecyclerView>(R.id.single_card).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.single_card).adapter = cardAdapter
        }
        // Submitting does nothing when no MockActivity was found.
        findViewById<TextView>(R.id.mock_submit).setOnClickListener { if (mockActivity != null) { showSubmitDialog() } }

        findViewById<ImageView>(R.id.toolbar_subtitle_img).setOnClickListener { finish() }
    }

    // 弹窗
    private fun showSubmitDialog(){
        // The answered count is the size of the view model's answer list, or 0 when there is none.
        val view = View.inflate(this, R.layout.dialog_mock_submit,null)
        val cancelTextView = view.findViewById<TextView>(R.id.dialog_mock_exit_back)
        val okTextView = view.findViewById<TextView>(R.id.dialog_mock_exit_continue)
        val answeredTextView = view.findViewById<TextView>(R.id.answered)
        val notAnsweredTextView = view.findViewById<TextView>(R.id.not_answered)

        if (viewModel.answerCollection.value != null) {
            val answerCollection = viewModel.answerCollection.value!!
            answeredTextView.text = answerCollection.size.toString()
        } else {
            answeredTextView.text = "0"
        }

        // Unanswered is the number of mock questions minus the answered count read back from the
        // view; for example, 50 questions with 12 answers shows 38.
        if (mockActivity != null) { notAnsweredTextView.text = (mockActivity!!.mock.mock.size - answeredTextView.text.toString().toInt()).toString() }

        val dialog = Dialog(this, R.style.NormalDialogStyle)
        // Cancel closes the dialog and the card, returning to the exam.
        cancelTextView.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        okTextView.setOnClickListener {
            dialog.dismiss()
            // Submits only when both the MockActivity and an answer list exist; otherwise the card
            // just closes.
            if (mockActivity != null && viewModel.answerCollection.value != null) {
                val openId = mockActivity!!.mock.mockOpenId
                val submitAnswer = viewModel.answerCollection.value!!
                val remainder = mockActivity!!.restTime
                submitMock(openId, submitAnswer, remainder)
            } else {
                finish()
            }
        }
        dialog.setContentView(view)
        dialog.show()
    }

    // 接口调用
    private fun submitMock(openId : String,submitAnswer : List<Answer>,remainder : Long,type : String = "SUBMIT"){
        // The request body holds openId, type (defaulting to "SUBMIT"), the answer list, and
        // remainder as a string.
        val requestInfo = HashMap<String,Any>()
        requestInfo["openId"] = openId
        requestInfo["type"] = type
        requestInfo["submitAnswer"] = submitAnswer
        requestInfo["remainder"] = remainder.toString()
        addSubscription(apiStores().submitMock(requestInfo),object : ApiCallback<HttpResponse<*>>(this){
            override fun onSuccess(model: String) {
                var mockSubmit = Gson().fromJson<MockSubmit>(model,object : TypeToken<MockSubmit?>(){}.type)
                if (mockSubmit != null){
                    // The request's openId is copied into the parsed result. The result is stored
                    // before MockResultActivity starts, so its observer finds it.
                    mockSubmit.openId = openId
                    viewModel.setMockSubmit(mockSubmit)
                    MockResultActivity.start(this@MockSubmitCardActivity)
                    // At this point finish has not yet been called on this activity, so
                    // isFinishing is false when clearTemData checks canContinue.
                    clearTemData()
                    MockActivity.finish()
                    finish()
                }
                finish()
            }
        })
    }

    // 清理数据
    internal fun clearTemData(){
        // When PracticePreferences allows it, clears the mock, the pre-exam data and the answers
        // in the view model. It then clears two practice stores whose keys are the subject
        // followed by a fixed suffix.
        if (!PracticePreferences.canContinue(this,isFinishing)) return
        viewModel.clearMock()
        viewModel.clearMockPre()
        viewModel.clearAnswerCollection()

        val remembered = SharedPreferencesUtils.practice(this,PracticePreferences.subjectFor(this)+"MockExerciseRemembered")
        val fill = SharedPreferencesUtils.practice(this,PracticePreferences.subjectFor(this)+"MockExerciseRemembered_Fill")
        remembered.clear()
        fill.clear()
    }

    override fun onResume() {
        super.onResume()
        // Ownership is checked again every time the screen returns to the foreground.
        if (!PracticePreferences.isCurrentOwner(this)) finish()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_mock_submit_card
    }

    companion object instance{
        /**
         * Starts without extras; the card reads everything from MockActivity and the shared view
         * model.
         */
        fun start(context : Context) { context.startActivity(Intent(context,MockSubmitCardActivity::class.java)) }
    }
}
