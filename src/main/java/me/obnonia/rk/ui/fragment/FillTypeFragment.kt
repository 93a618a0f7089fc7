/*
 * Shows one fill-in-the-blank exercise and records what the user types as their answer. initData
 * picks a preferences store (mock or normal) and restores any earlier answer into isAnswered and
 * localAnswer. onStart then draws the question, the type label and the analysis, and calls
 * setNormal or setRecite depending on isRecite. Each edit is written to preferences, passed to the
 * host ExerciseActivity, and replaces this exercise's entry in the shared GlobalViewModel answer
 * collection. submitAns locks the input and reveals the analysis when called from outside.
 */
package me.obnonia.rk.ui.fragment

import android.graphics.Color
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import me.obnonia.rk.R
import me.obnonia.rk.base.BaseFragment
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.Answer
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseType
import me.obnonia.rk.bean.oldbeans.BannerNormalBean
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.ui.activity.ExerciseActivity
import me.obnonia.rk.util.HtmlFromUtils
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.SpStore
import me.obnonia.rk.util.StringUtils

/**
 * isRecite shows the correct answer read-only. isMock changes the preferences key and leaves a
 * restored answer editable. When activity_ is null, the host callbacks and the progress saving are
 * skipped.
 */
class FillTypeFragment(val exercise: ExerciseDatabaseBean, val isRecite: Boolean, val isMock: Boolean = false, val activity_: ExerciseActivity?=null): BaseFragment() {
    private lateinit var sharedPreferencesUtils: SharedPreferencesUtils
    lateinit var viewModel: GlobalViewModel
    override fun getLayoutId(): Int {
        return R.layout.fragment_fill_type
    }

    lateinit var exerciseBanner: BannerNormalBean
    /**
     * Set to true once the analysis panel has been revealed; submitAns reads it to tell a first
     * reveal from a repeat.
     */
    var isShown = false



    private var isAnswered = false//是否做了题
    private var localAnswer: String = "none"//本地保存的答案

    override fun initData() {
        viewModel = BaseApplication.getInstance().globalViewModel

        if (isMock) {
            sharedPreferencesUtils = SharedPreferencesUtils.practice(
                activity, PracticePreferences.subjectFor(activity) + "MockExerciseRemembered_Fill"
            )
        } else {
            sharedPreferencesUtils = SharedPreferencesUtils.practice(
                activity, PracticePreferences.subjectFor(activity) + "ExerciseRemembered_Fill"
            )
        }

        //设置已有的数据
        if (!StringUtils.isBlank(exercise.answer) && isMock) {
            // In mock mode the bean's own answer counts as an earlier answer. The submitAnswer
            // check below runs after it, so a non-blank submitAnswer wins when both are set.
            isAnswered = true
            localAnswer = exercise.answer!!
        }

        if (!StringUtils.isBlank(exercise.submitAnswer)) {
            isAnswered = true
            localAnswer = exercise.submitAnswer.toString()
        }
    }

    override fun onStart() {
        super.onStart()
        // If several types match typeExplain, the last one wins. If none match, the type stays
        // NONE and its typeName is still shown.
        var type: ExerciseType = ExerciseType.NONE
        for (ty in ExerciseType.values()) {
            if (ty.typeId == exercise.typeExplain) {
                type = ty
            }
        }
        // sort is zero-based, so an exercise with sort 0 is labelled "1.  ".
        requireView().findViewById<TextView>(R.id.exercise_index).setText("${exercise.sort + 1}.  ")
        requireView().findViewById<TextView>(R.id.fill_type).setText(type.typeName)
        requireView().findViewById<TextView>(R.id.fill_type).visibility = View.VISIBLE
        HtmlFromUtils.setTextFromHtml(activity, requireView().findViewById<TextView>(R.id.fill_question), exercise.question, "${exercise.sort + 1}. ")
        requireView().findViewById<TextView>(R.id.fill_question).visibility = View.VISIBLE
        HtmlFromUtils.setTextFromHtml(activity, requireView().findViewById<TextView>(R.id.fill_analysis), exercise.analysis.toString())
        requireView().findViewById<EditText>(R.id.fill_input).visibility = View.VISIBLE


        val icon = resources.getDrawable(R.mipmap.icon_stlx_stjx_normal, null)
        // setCompoundDrawables uses the drawable's bounds as they are, so without setBounds the
        // icon would be drawn at zero size.
        icon.setBounds(0, 0, icon.minimumWidth, icon.minimumHeight)
        requireView().findViewById<TextView>(R.id.fill_stjx).setCompoundDrawables(icon, null, null, null)
        // setNormal does work only when isRecite is false and setRecite only when it is true, so
        // exactly one of them changes the input.
        setNormal(isRecite)
        setRecite(isRecite)
        requireView().findViewById<ImageView>(R.id.iv_exercise_banner_fill).visibility = View.GONE
    }

    private fun parseHtml(data: String): Spanned {
        return HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)
    }

    private fun setNormal(isRecite: Boolean) {
        if (!isRecite) {
            requireView().findViewById<EditText>(R.id.fill_input).setBackgroundResource(R.drawable.edittext_stroke_grey)
            requireView().findViewById<EditText>(R.id.fill_input).setTextColor(
                ContextCompat.getColor(
                    requireView().findViewById<EditText>(R.id.fill_input).context, R.color.col_222
                )
            )
            // The watcher is added before the restoring setText calls below. Those calls therefore
            // fire afterTextChanged too, which saves the restored answer again and re-reports it
            // to the host and the view model.
            requireView().findViewById<EditText>(R.id.fill_input).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Mock review fills an unanswered box with the correct answer below; that is
                    // not the user's answer.
                    if (activity_?.from == "MOCK_REVIEW" && !isAnswered) return
                    //保存做题标记
                    if (activity_!=null) {
                        // For exercises opened from AppConfig.LOCAL, the id of the last edited
                        // exercise is saved as localPosition so local practice can resume there.
                        val sp = SpStore.getLastExerciseOpenId(activity_)
                        //保持本地练习的进度
                        if (activity_.from == AppConfig.LOCAL) {
                            sp.put("localPosition", exercise.exerciseOpenId)
                        }
                    }
                    //保存输入答案
                    sharedPreferencesUtils.put(exercise.exerciseOpenId, s.toString())
                    localAnswer = "$s"

                    //保存做题的记录
                    activity_?.addExerceseDone(exercise.exerciseOpenId, localAnswer)
                    //添加提交的答案
                    activity_?.setSubmitAns(exercise.exerciseOpenId, localAnswer)

                    isAnswered = true//做了题

                    // Every entry with this openId is removed through the iterator before the new
                    // Answer is added, so the collection holds this exercise only once, with its
                    // latest text. Removing through the iterator avoids a concurrent-modification
                    // error. A null collection skips this step.
                    if (viewModel.answerCollection.value != null) {
                        val answers = viewModel.answerCollection.value!!.iterator()
                        while (answers.hasNext()) {
                            if (answers.next().openId == exercise.exerciseOpenId) {
                                answers.remove()
                            }
                        }
                        //添加新数据
                        viewModel.answerCollection.value?.add(Answer(exercise.exerciseOpenId, localAnswer))

                    }

                }

            })
            // The answer restored in initData is written back and shown. Outside mock mode the box
            // is locked and the analysis opened, and isShown is set, so a later submitAns returns
            // true straight away.
            if (isAnswered) {

                sharedPreferencesUtils.put(exercise.exerciseOpenId, localAnswer)
                requireView().findViewById<EditText>(R.id.fill_input).setText(localAnswer)

                if (!isMock) {
                    requireView().findViewById<EditText>(R.id.fill_input).setBackgroundResource(R.drawable.edittext_stroke_right)
                    requireView().findViewById<EditText>(R.id.fill_input).setTextColor(Color.parseColor("#1AB086"))
                    requireView().findViewById<EditText>(R.id.fill_input).isEnabled = false
                    requireView().findViewById<LinearLayout>(R.id.fill_analysis_view).visibility = View.VISIBLE
                    isShown = true
                }
            } else {
                // In mock review with no answer, the correct answer is shown read-only. The early
                // return in the watcher keeps this text from being saved as the user's answer.
                if (activity_?.from == "MOCK_REVIEW") {
                    requireView().findViewById<EditText>(R.id.fill_input).setBackgroundResource(R.drawable.edittext_stroke_right)
                    requireView().findViewById<EditText>(R.id.fill_input).setTextColor(Color.parseColor("#1AB086"))

                    HtmlFromUtils.setTextFromHtml(
                        activity,
                        requireView().findViewById<EditText>(R.id.fill_input),
                        exercise.answer.toString()
                    )
                    requireView().findViewById<LinearLayout>(R.id.fill_analysis_view).visibility = View.VISIBLE
                    requireView().findViewById<EditText>(R.id.fill_input).isEnabled = false

                }
            }


        }


    }

    private fun setRecite(isRecite: Boolean) {
        // Recite mode shows the stored correct answer in the disabled input, with the analysis
        // already visible.
        if (isRecite) {
            requireView().findViewById<EditText>(R.id.fill_input).setBackgroundResource(R.drawable.edittext_stroke_right)
            requireView().findViewById<EditText>(R.id.fill_input).setTextColor(Color.parseColor("#1AB086"))
            HtmlFromUtils.setTextFromHtml(
                activity,
                requireView().findViewById<EditText>(R.id.fill_input),
                exercise.answer.toString()
            )
            requireView().findViewById<LinearLayout>(R.id.fill_analysis_view).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.fill_input).isEnabled = false
        }
    }

    //提交试题
    public fun submitAns(): Boolean {
        // If nothing was answered, submitAns changes nothing and returns true. Otherwise it locks
        // the input and shows the analysis. The return is false only when the analysis was not
        // shown before: the first call gives false and a second call gives true.
        if (!isAnswered) return true
        requireView().findViewById<EditText>(R.id.fill_input).setBackgroundResource(R.drawable.edittext_stroke_right)
        requireView().findViewById<EditText>(R.id.fill_input).setTextColor(Color.parseColor("#1AB086"))
        requireView().findViewById<EditText>(R.id.fill_input).isEnabled = false
        requireView().findViewById<LinearLayout>(R.id.fill_analysis_view).visibility = View.VISIBLE
        if (!isShown) {
            isShown = true
            return false
        } else {

            return true
        }
    }
}
