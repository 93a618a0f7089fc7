/*
 * Single-choice page of a mock exam hosted by MockActivity. init_ runs once from initData: it
 * opens the subject's mock store and restores a previous answer from the bean. start runs on every
 * onStart: it renders the header, question and non-blank options, sets the click handler and marks
 * a restored pick again. A click updates study statistics, saves the option code, replaces this
 * exercise's entry on the shared answer sheet, then unlocks the host pager, waits, locks it and
 * moves to the next page. Subclasses can override init_, start and addToAnswerSheet.
 */
package me.obnonia.rk.ui.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.obnonia.rk.R
import me.obnonia.rk.adapter.OptionsAdapter
import me.obnonia.rk.base.BaseFragment
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.Answer
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseType
import me.obnonia.rk.bean.engbeans.OptionBean
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.ui.activity.MockActivity
import me.obnonia.rk.util.HtmlFromUtils
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.StringUtils
import me.obnonia.rk.util.StudyStatisticsManager

/**
 * One single-choice page of a mock exam. The pick is never judged here; it is saved under the
 * subject's "MockExerciseRemembered" store and kept once per exercise in the answer collection.
 * In a mock the bean's answer slot holds the user's saved answer, not the correct one.
 */
open class MockSingleFragment(val exercise: ExerciseDatabaseBean, val activity_: MockActivity) : BaseFragment() {
    /**
     * Reused across starts, so start clears it before refilling.
     */
    protected val options: MutableList<OptionBean> = ArrayList<OptionBean>()
    /**
     * Set by a restored answer or a click; start reads it to decide whether to mark a pick again.
     */
    protected var isAnswered: Boolean = false
    /**
     * Holds an option code such as "B", not a position.
     */
    protected var localAnswer: String = ""
    protected lateinit var sharedPreferencesUtils: SharedPreferencesUtils
    lateinit var optionsAdapter: OptionsAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var viewModel: GlobalViewModel

    override fun getLayoutId(): Int {
        return R.layout.fragment_single_type
    }

    override fun initData() {
        init_()
    }

    open fun init_() {
        viewModel = BaseApplication.getInstance().globalViewModel
        // Opened per subject; clicks write to it under the exerciseOpenId.
        sharedPreferencesUtils = SharedPreferencesUtils.practice(activity, PracticePreferences.subjectFor(activity) + "MockExerciseRemembered")
        // A blank saved answer leaves the page unanswered, with nothing marked and no answer-sheet
        // entry.
        if (!StringUtils.isBlank(exercise.answer)) {
            isAnswered = true
            localAnswer = exercise.answer.toString()
        }
    }

    override fun onStart() {
        super.onStart()
        start()
    }

    /**
     * Runs on every onStart, so the options are rebuilt from scratch each time.
     */
    open fun start() {
        var type: ExerciseType = ExerciseType.NONE
        for (i in ExerciseType.values()) {
            // All values are scanned and the last one with a matching typeId wins. With no match,
            // type stays NONE.
            if (i.typeId == exercise.typeExplain) {
                type = i
            }
        }
        // sort is zero-based, so sort 4 is shown as "5.  ".
        requireView().findViewById<TextView>(R.id.exercise_index).text = "${exercise.sort + 1}.  "
        requireView().findViewById<TextView>(R.id.single_type).text = type.typeName
        requireView().findViewById<TextView>(R.id.single_type).visibility = View.VISIBLE
        HtmlFromUtils.setTextFromHtml(activity_, requireView().findViewById(R.id.single_question), exercise.question, "${exercise.sort + 1}. ")
        requireView().findViewById<TextView>(R.id.single_question).visibility = View.VISIBLE

        options.clear()
        val contents = listOf(exercise.optionA, exercise.optionB, exercise.optionC, exercise.optionD, exercise.optionE, exercise.optionF)
        // Codes come from a slot's place among the six slots, not from its place in the list. With
        // A, B and D filled, the options are A, B and D at positions 0, 1 and 2.
        for ((i, content) in contents.withIndex()) {
            if (!StringUtils.isBlank(content)) {
                options.add(OptionBean(('A' + i).toString(), content.toString()))
            }
        }

        linearLayoutManager = LinearLayoutManager(activity_)
        optionsAdapter = OptionsAdapter(activity_, requireView().findViewById(R.id.single_options), options, R.layout.item_options, true)
        optionsAdapter.setItemListener { _: View, position: Int ->
            StudyStatisticsManager.updateStudyStatistics(viewModel)
            isAnswered = true
            // position indexes options, so in that example position 2 gives "D".
            localAnswer = options[position].code
            optionsAdapter.setMockSingle(position)
            // The pick is saved before the answer sheet is updated.
            sharedPreferencesUtils.put(exercise.exerciseOpenId, localAnswer)
            addToAnswerSheet()
            // Briefly unlock the pager, then advance to the next exercise
            GlobalScope.launch(Dispatchers.Main) {
                // Launched on Main, so the pager calls run on the UI thread. delay suspends rather
                // than blocks, keeping the pager unlocked for 500 ms before it is locked again and
                // moveToNext runs.
                activity_.lockViewPager2(false)
                delay(500)
                activity_.lockViewPager2(true)
                activity_.moveToNext()
            }
        }
        requireView().findViewById<RecyclerView>(R.id.single_options).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.single_options).adapter = optionsAdapter

        // The saved pick is shown again and put back on the answer sheet.
        if (isAnswered) {
            // Codes are unique letters, so at most one option is marked.
            for ((i, option) in options.withIndex()) {
                if (option.code == localAnswer) {
                    optionsAdapter.setMockSingle(i)
                }
            }
            // Running this on every onStart adds no duplicates, because addToAnswerSheet removes
            // the earlier entry first.
            addToAnswerSheet()
        }
        // The banner is hidden on every mock page.
        requireView().findViewById<ImageView>(R.id.iv_exercise_banner).visibility = View.GONE
    }

    /**
     * Keeps one Answer per exercise: earlier entries for this exercise are dropped first.
     */
    open fun addToAnswerSheet() {
        // With no answer collection, nothing is recorded.
        val answers = viewModel.getAnswerCollection().value ?: return
        // For example, if the sheet holds (id1, "A") and the user picks "C", the old entry is
        // removed and (id1, "C") is appended at the end.
        answers.removeAll { it.openId == exercise.exerciseOpenId }
        answers.add(Answer(exercise.exerciseOpenId, localAnswer))
    }
}
