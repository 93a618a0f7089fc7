package me.obnonia.rk.ui.fragment

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import me.obnonia.rk.R
import me.obnonia.rk.adapter.OptionsAdapter
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseType
import me.obnonia.rk.bean.engbeans.OptionBean
import me.obnonia.rk.ui.activity.ExerciseActivity
import me.obnonia.rk.util.HtmlFromUtils
import me.obnonia.rk.util.SpStore
import me.obnonia.rk.util.StringUtils
import me.obnonia.rk.util.StudyStatisticsManager

/**
 * One multiple-choice practice page. Taps toggle options; the next button calls submitAns, which
 * on the first press judges the picks and shows the answer (returns false), and afterwards lets
 * the pager move on (returns true). Picks are stored sorted, e.g. "AC".
 */
class MultipleFragment(exercise: ExerciseDatabaseBean, isRecite: Boolean, activity_: ExerciseActivity) : SingleTypeFragment(exercise, isRecite, activity_) {
    private val localAnswerList: MutableList<String> = mutableListOf()
    private var isShown = false

    override fun init_() {
        super.init_()
        // A stored submitAnswer restores the picks and the revealed state.
        if (isAnswered && localAnswerList.isEmpty()) {
            for (c in localAnswer) {
                localAnswerList.add(c.toString())
            }
            isShown = true
        }
    }

    override fun start() {
        var type: ExerciseType = ExerciseType.NONE
        for (i in ExerciseType.values()) {
            if (i.typeId == exercise.typeExplain) {
                type = i
            }
        }
        requireView().findViewById<TextView>(R.id.exercise_index).text = "${exercise.sort + 1}.  "
        requireView().findViewById<TextView>(R.id.single_type).text = type.typeName
        requireView().findViewById<TextView>(R.id.single_type).visibility = View.VISIBLE
        HtmlFromUtils.setTextFromHtml(activity_, requireView().findViewById(R.id.single_question), exercise.question, "${exercise.sort + 1}. ")
        requireView().findViewById<TextView>(R.id.single_question).visibility = View.VISIBLE
        val icon = resources.getDrawable(R.mipmap.icon_stlx_stjx_normal, null)
        icon.setBounds(0, 0, icon.minimumWidth, icon.minimumHeight)
        requireView().findViewById<TextView>(R.id.single_stjx).setCompoundDrawables(icon, null, null, null)
        setMultipleAnalysis()

        options.clear()
        val contents = listOf(exercise.optionA, exercise.optionB, exercise.optionC, exercise.optionD, exercise.optionE, exercise.optionF)
        for ((i, content) in contents.withIndex()) {
            if (!StringUtils.isBlank(content)) {
                val option = OptionBean(('A' + i).toString(), content.toString())
                option.isRight = exercise.answer.orEmpty().contains(option.code)
                options.add(option)
            }
        }
        linearLayoutManager = LinearLayoutManager(activity_)
        optionsAdapter = OptionsAdapter(activity_, requireView().findViewById(R.id.single_options), options, R.layout.item_options, false, true)
        requireView().findViewById<RecyclerView>(R.id.single_options).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.single_options).adapter = optionsAdapter

        if (isRecite) {
            optionsAdapter.showAns(true)
            requireView().findViewById<LinearLayout>(R.id.single_analysis_view).visibility = View.VISIBLE
        } else {
            optionsAdapter.setItemListener { _: View, position: Int ->
                updateMockChoiceSelection(localAnswerList, options[position].code, optionsAdapter.setMultiple(position))
            }
            for ((i, option) in options.withIndex()) {
                if (localAnswerList.contains(option.code)) {
                    optionsAdapter.setMultiple(i)
                }
            }
            if (isShown || activity_.from == "MOCK_REVIEW") {
                showAnswer()
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_exercise_banner).visibility = View.GONE
    }

    fun submitAns(): Boolean {
        if (isShown || localAnswerList.isEmpty()) return true
        isShown = true
        isAnswered = true
        localAnswer = encodeMockChoiceSelection(localAnswerList)
        StudyStatisticsManager.updateStudyStatistics(viewModel)
        activity_.setSubmitAns(exercise.exerciseOpenId, localAnswer)
        sharedPreferencesUtils.put(exercise.exerciseOpenId, localAnswer)
        if (activity_.from == AppConfig.LOCAL) {
            SpStore.getLastExerciseOpenId(activity_).put("localPosition", exercise.exerciseOpenId)
        }
        val right = localAnswer == encodeMockChoiceSelection(exercise.answer.orEmpty().map { it.toString() })
        // A wrong answer goes to the wrong-question book unless the page came from it.
        if (!right && activity_.from != "WRONG_ENTER" && activity_.from != "WRONG_NUMBER_ENTER" && activity_.from != "WRONG_NUMBER_RECENT_ENTER") {
            wrong(true, exercise.layersOpenId.orEmpty(), exercise.exerciseOpenId)
        }
        activity_.addExerceseDone(exercise.exerciseOpenId, localAnswer)
        if (right) activity_.addToListOfRight(exercise)
        showAnswer()
        return false
    }

    private fun showAnswer() {
        setMultipleAnalysis()
        optionsAdapter.showAns(false)
        requireView().findViewById<LinearLayout>(R.id.single_analysis_view).visibility = View.VISIBLE
    }

    private fun setMultipleAnalysis() {
        val head = (if (StringUtils.isBlank(localAnswer)) "" else "你的答案：$localAnswer\n") + "正确答案：" + exercise.answer + "\n"
        if (StringUtils.isBlank(exercise.analysis)) {
            requireView().findViewById<TextView>(R.id.single_analysis).text = head + "本题暂无解析，老师正在整理补充，请耐心等待~"
        } else {
            HtmlFromUtils.setTextFromHtml(activity, requireView().findViewById(R.id.single_analysis), exercise.analysis.toString(), head)
        }
    }
}
