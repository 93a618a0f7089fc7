/*
 * Shows one single-choice exercise: its type label, numbered question, options A to F built from
 * the exercise bean, and an analysis panel. init_ restores any answer already submitted; start,
 * which runs on every onStart, rebuilds the option rows and the adapter, wires a click handler
 * unless in recite mode, and re-marks a stored answer. A click records the answer with the host
 * activity and a preferences store, posts an action log, may post a wrong-book entry, reveals the
 * analysis, and on a correct answer moves the pager on after a delay. isAnswered and localAnswer
 * are the state that the click handler, start and setAnalysis share.
 */
package me.obnonia.rk.ui.fragment

import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.obnonia.rk.R
import me.obnonia.rk.adapter.OptionsAdapter
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseFragment
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseType
import me.obnonia.rk.bean.engbeans.OptionBean
import me.obnonia.rk.bean.oldbeans.BannerNormalBean
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.ui.activity.ExerciseActivity
import me.obnonia.rk.util.HtmlFromUtils
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.SpStore
import me.obnonia.rk.util.StringUtils
import me.obnonia.rk.util.StudyStatisticsManager

/**
 * exercise is the item shown on this page, isRecite switches to answer-showing mode with no input,
 * and activity_ is the host that takes submitted answers and pages between exercises.
 */
open class SingleTypeFragment(val exercise: ExerciseDatabaseBean, val isRecite: Boolean, val activity_: ExerciseActivity) : BaseFragment() {
    /**
     * The adapter is built over this list, so adapter positions index straight into it; start
     * clears it first so that repeated onStart calls don't add duplicate rows.
     */
    protected val options: MutableList<OptionBean> = ArrayList<OptionBean>()
    protected var isAnswered: Boolean = false
    /**
     * Holds an option code such as "B"; it stays empty until answered, and setAnalysis uses that
     * to decide whether to show the user's answer.
     */
    protected var localAnswer: String = ""
    /**
     * Assigned in init_, so the click handler in start depends on init_ having run first.
     */
    protected lateinit var sharedPreferencesUtils: SharedPreferencesUtils
    lateinit var optionsAdapter: OptionsAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var exerciseBanner: BannerNormalBean

    // 上一次点击时间
    private var lastClickTime: Long = 0

    // 最小点击间隔（毫秒），这里设置为1000毫秒
    private val minClickInterval: Long = 1000
    lateinit var viewModel: GlobalViewModel
    override fun getLayoutId(): Int {
        return R.layout.fragment_single_type
    }

    override fun initData() {

        init_()
    }

    /**
     * Builds the preferences name from the current subject plus "ExerciseRemembered"; if
     * subjectFor gave "X" the file would be "XExerciseRemembered".
     */
    open fun init_() {
        sharedPreferencesUtils =
            SharedPreferencesUtils.practice(activity, PracticePreferences.subjectFor(activity) + "ExerciseRemembered")
        // A non-blank earlier submission counts as answered, so start will re-mark that option and
        // open the analysis panel.
        if (!StringUtils.isBlank(exercise.submitAnswer)) {
            isAnswered = true
            localAnswer = exercise.submitAnswer.toString()
        }
        viewModel = BaseApplication.getInstance().globalViewModel
    }

    override fun onStart() {
        super.onStart()
        start()
    }

    open fun start() {
        var type: ExerciseType = ExerciseType.NONE
        // Scans every type and keeps the last one whose id equals typeExplain; with no match the
        // label comes from NONE.
        for (i in ExerciseType.values()) {
            if (i.getTypeId() == exercise.typeExplain) {
                type = i
            }
        }
        // sort is zero-based, so sort 0 is shown as "1.  ".
        requireView().findViewById<TextView>(R.id.exercise_index).setText((exercise.sort+1).toString() + ".  ")
        requireView().findViewById<TextView>(R.id.single_type).setText(type.getTypeName())
        requireView().findViewById<TextView>(R.id.single_type).setVisibility(View.VISIBLE)
        HtmlFromUtils.setTextFromHtml(activity_, requireView().findViewById(R.id.single_question), exercise.question,(exercise.sort+1).toString()+". ")
        requireView().findViewById<TextView>(R.id.single_question).setVisibility(View.VISIBLE)
        // Fills the analysis text now; whether the panel is visible is decided further down.
        setAnalysis()
        val icon = resources.getDrawable(R.mipmap.icon_stlx_stjx_normal, null)
        // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
        // minimum size first.
        icon.setBounds(
            0, 0, icon.getMinimumWidth(),
            icon.getMinimumHeight()
        )
        requireView().findViewById<TextView>(R.id.single_stjx).setCompoundDrawables(icon, null, null, null)

        options.clear()
        // Only non-blank options become rows, in A to F order, so positions can skip letters: with
        // C blank, position 2 is D. A row is marked right only if answer equals its letter
        // exactly.
        if (!StringUtils.isBlank(exercise.optionA)) {
            val optionA = OptionBean("A", exercise.optionA.toString())
            if ("A" == exercise.answer.toString()) {
                optionA.setRight(true)
            }
            options.add(optionA)
        }
        if (!StringUtils.isBlank(exercise.optionB)) {
            val optionB = OptionBean("B", exercise.optionB.toString())
            if ("B" == exercise.answer.toString()) {
                optionB.setRight(true)
            }
            options.add(optionB)
        }
        if (!StringUtils.isBlank(exercise.optionC)) {
            val optionC = OptionBean("C", exercise.optionC.toString())
            if ("C" == exercise.answer.toString()) {
                optionC.setRight(true)
            }
            options.add(optionC)
        }
        if (!StringUtils.isBlank(exercise.optionD)) {
            val optionD = OptionBean("D", exercise.optionD.toString())
            if ("D" == exercise.answer.toString()) {
                optionD.setRight(true)
            }
            options.add(optionD)
        }
        if (!StringUtils.isBlank(exercise.optionE)) {
            val optionE = OptionBean("E", exercise.optionE.toString())
            if ("E" == exercise.answer.toString()) {
                optionE.setRight(true)
            }
            options.add(optionE)
        }
        if (!StringUtils.isBlank(exercise.optionF)) {
            val optionF = OptionBean("F", exercise.optionF.toString())
            if ("F" == exercise.answer.toString()) {
                optionF.setRight(true)
            }
            options.add(optionF)
        }

        linearLayoutManager = LinearLayoutManager(activity_)

        optionsAdapter = OptionsAdapter(
            activity_, requireView().findViewById(R.id.single_options),
            options, R.layout.item_options
        )

        // In recite mode no click handler is set; all answers and the analysis are shown at once.
        if (!isRecite) {
            optionsAdapter.setItemListener { _: View, position: Int ->
                StudyStatisticsManager.updateStudyStatistics(viewModel)
                isAnswered = true
                // Position maps into options, so the code is the letter of the tapped row.
                localAnswer = options[position].code
                setActionLog(exercise.answer == localAnswer)
                activity_.setSubmitAns(exercise.exerciseOpenId, localAnswer)
                // Stores the chosen letter keyed by exerciseOpenId in the subject's
                // remembered-answers file.
                sharedPreferencesUtils.put(exercise.exerciseOpenId, localAnswer)

                val editor: SharedPreferencesUtils = SpStore.getLastExerciseOpenId(activity_)
                // The last exercise id is saved as "localPosition" only when the screen was opened
                // in LOCAL mode.
                if (activity_.from == AppConfig.LOCAL) {
                    editor.put("localPosition", exercise.exerciseOpenId)
                }
                // A wrong answer is posted to the wrong book unless the screen was opened from one
                // of these three wrong-entry modes; a blank layersOpenId is sent as an empty
                // string.
                if (exercise.answer != localAnswer && (activity_.from != "WRONG_ENTER") && (activity_.from != "WRONG_NUMBER_ENTER") && (activity_.from != "WRONG_NUMBER_RECENT_ENTER")) {
                    if (!StringUtils.isBlank(exercise.layersOpenId)) {
                        wrong(true, exercise.layersOpenId!!, exercise.exerciseOpenId)
                    } else {
                        wrong(true, "", exercise.exerciseOpenId)
                    }
                }
                // Rebuilt because localAnswer is now set, so the text gains the "your answer"
                // line.
                setAnalysis()
                requireView().findViewById<LinearLayout>(R.id.single_analysis_view).setVisibility(View.VISIBLE)
                activity_.addExerceseDone(exercise.exerciseOpenId, localAnswer)
                optionsAdapter.setSingle(position)
                // Only a correct answer advances; after a wrong one the page stays put with the
                // analysis open.
                if (exercise.answer == localAnswer) {
                    activity_.addToListOfRight(exercise)
                    // Briefly unlock the pager, then advance to the next exercise
                    GlobalScope.launch(Dispatchers.Main) {
                        activity_.lockViewPager2(false)
                        delay(500)
                        // The screen may have been left meanwhile.
                        if (activity_.isFinishing || activity_.isDestroyed) return@launch
                        activity_.lockViewPager2(true)
                        activity_.moveToNext()
                    }
                }
            }
        } else {
            optionsAdapter.showAns()
            requireView().findViewById<LinearLayout>(R.id.single_analysis_view).setVisibility(View.VISIBLE)
        }

        requireView().findViewById<RecyclerView>(R.id.single_options).setLayoutManager(linearLayoutManager)
        requireView().findViewById<RecyclerView>(R.id.single_options).setAdapter(optionsAdapter)

        // Restores the mark by finding the option whose code equals localAnswer; if none matches,
        // nothing is marked but the analysis still opens.
        if (isAnswered) {
            for ((i, option) in options.withIndex()) {
                if (option.code == localAnswer) {
                    optionsAdapter.setSingle(i)
                }
            }
            requireView().findViewById<LinearLayout>(R.id.single_analysis_view).setVisibility(View.VISIBLE)
        } else if (activity_.from == "MOCK_REVIEW") {
            optionsAdapter.showAns()
            requireView().findViewById<LinearLayout>(R.id.single_analysis_view).setVisibility(View.VISIBLE)
        }
        requireView().findViewById<ImageView>(R.id.iv_exercise_banner).setVisibility(View.GONE)
    }

    /**
     * Posts whether this answer was correct for the current major; the response isn't used, since
     * onSuccess is empty.
     */
    private fun setActionLog(correct: Boolean) {
        addSubscription(
            apiStores()
                .setActionLog(
                    AppConfig.MAJOR_OPENID,
                    "practice",
                    exercise.exerciseOpenId,
                    correct,
                    exercise.layersOpenId
                ),
            object : ApiCallback<HttpResponse<Any?>>(
                activity
            ) {
                public override fun onSuccess(model: String) {

                }
            })
    }

    /**
     * With this flag, paragraphs are separated by a single line break instead of the default blank
     * line.
     */
    protected fun parseHtml(data: String): Spanned {
        return HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)
    }

    /**
     * operateType is sent as the text "true" or "false", together with the current subject and
     * major ids; a success shows a toast.
     */
    protected fun wrong(operateType: Boolean, layersOpenId: String, openId: String) {
        val params: MutableMap<String, String> = HashMap()
        params["operateType"] = java.lang.String.valueOf(operateType)
        params["layersOpenId"] = layersOpenId
        params["openId"] = openId
        params["disciplineOpenId"] = AppConfig.SUBJECT_OPENID
        params["subjectOpenId"] = AppConfig.MAJOR_OPENID
        addSubscription(
            apiStores().wrong(params),
            object : ApiCallback<HttpResponse<Any?>>(activity) {
                override fun onSuccess(model: String) {
                    showToast("已添加错题本")
                }
            })
    }

    /**
     * Picks one of four texts: with or without the user's answer line, and with the analysis HTML
     * or a fixed placeholder when the analysis is blank. For localAnswer "B" and answer "C" the
     * prefix is "你的答案：B\n正确答案：C\n", followed by the analysis.
     */
    private fun setAnalysis() {
        if (!StringUtils.isBlank(localAnswer)) {
            if (StringUtils.isBlank(exercise.analysis)) requireView().findViewById<TextView>(R.id.single_analysis)
                .setText("你的答案：" + localAnswer + "\n正确答案：" + exercise.answer + "\n本题暂无解析，老师正在整理补充，请耐心等待~") else HtmlFromUtils.setTextFromHtml(
                activity,
                requireView().findViewById<TextView>(R.id.single_analysis),
                exercise.analysis.toString(),
                "你的答案：" + localAnswer + "\n正确答案：" + exercise.answer + "\n"
            )
        } else {
            // Used before any answer exists, for example in recite or review modes, so only the
            // correct answer is shown.
            if (StringUtils.isBlank(exercise.analysis)) requireView().findViewById<TextView>(R.id.single_analysis)
                .setText("正确答案：" + exercise.answer + "\n本题暂无解析，老师正在整理补充，请耐心等待~") else HtmlFromUtils.setTextFromHtml(
                activity,
                requireView().findViewById<TextView>(R.id.single_analysis),
                exercise.analysis.toString(),
                "正确答案：" + exercise.answer + "\n"
            )
        }
    }



}
