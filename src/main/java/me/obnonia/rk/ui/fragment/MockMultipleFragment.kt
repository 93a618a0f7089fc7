/*
 * Shows a mock-exam question that allows several answers and keeps the learner's chosen option
 * codes in step across the option list, the view model's answer collection and preferences. init_
 * turns a saved answer string back into localAnswerList, one code per character. start builds the
 * options, wires the adapter and replays any restored choices. Each tap toggles one code through
 * updateMockChoiceSelection, and submitAns then encodes the list and writes it to both stores.
 * init_ must run before start, because start uses the view model, the preferences and the restored
 * codes that init_ sets up.
 */
package me.obnonia.rk.ui.fragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.obnonia.rk.R
import me.obnonia.rk.adapter.OptionsAdapter
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.Answer
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseType
import me.obnonia.rk.bean.engbeans.OptionBean
import me.obnonia.rk.ui.activity.MockActivity
import me.obnonia.rk.util.HtmlFromUtils
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.StringUtils
import me.obnonia.rk.util.StudyStatisticsManager

/**
 * Reuses the single-choice fragment's fields, such as options, adapter, view model and
 * preferences, and replaces its setup and answer-sheet steps so that more than one code can be
 * chosen.
 */
class MockMultipleFragment(exercise: ExerciseDatabaseBean, activity_: MockActivity): MockSingleFragment(exercise, activity_) {

    private val answerList: MutableList<String> = mutableListOf()
    /**
     * Holds the codes chosen now, in tap order; they are sorted and de-duplicated only when
     * encodeMockChoiceSelection builds the stored string.
     */
    private val localAnswerList: MutableList<String> = mutableListOf()

    override fun init_() {
        viewModel = BaseApplication.getInstance().globalViewModel
        sharedPreferencesUtils = SharedPreferencesUtils.practice(activity, PracticePreferences.subjectFor(activity) + "MockExerciseRemembered")
        if (!StringUtils.isBlank(exercise.answer)) {
            isAnswered = true
            val chars = exercise.answer?.toCharArray()
            // Restore the saved selection one option code per character
            if (!StringUtils.isBlank(chars) && StringUtils.isBlank(localAnswerList)) {
                // A saved "ACD" becomes ["A","C","D"]; the empty-list guard above stops a second
                // init_ call from adding the codes twice.
                for (c in chars!!) {
                    localAnswerList.add(c.toString())
                }
            }
        }
    }

    override fun start() {
        var exerciseType: ExerciseType = ExerciseType.NONE
        // The loop has no break, so if several types share a typeId the last one wins; with no
        // match the type stays NONE.
        for (type: ExerciseType in ExerciseType.values()) {
            if (type.typeId == exercise.typeExplain) {
                exerciseType = type
            }
        }
        // sort counts from zero, so sort 0 is shown as "1.".
        requireView().findViewById<TextView>(R.id.exercise_index).text = "${exercise.sort + 1}.  "
        requireView().findViewById<TextView>(R.id.single_type).text = exerciseType.typeName
        requireView().findViewById<TextView>(R.id.single_type).visibility = View.VISIBLE

        HtmlFromUtils.setTextFromHtml(activity_, requireView().findViewById<TextView>(R.id.single_question), exercise.question, "${exercise.sort + 1}. ")
        requireView().findViewById<TextView>(R.id.single_question).visibility = View.VISIBLE
        // The list is cleared first so that a repeated start does not append options twice. Blank
        // fields are skipped, so positions can differ from letters: with optionB blank, position 1
        // holds "C".
        options.clear()
        if (!StringUtils.isBlank(exercise.optionA)) {
            val optionBean = OptionBean("A", "${exercise.optionA}")
            if (answerList.contains("A")) optionBean.isRight = true
            options.add(optionBean)
        }
        if (!StringUtils.isBlank(exercise.optionB)) {
            val optionBean = OptionBean("B", "${exercise.optionB}")
            if (answerList.contains("B")) optionBean.isRight = true
            options.add(optionBean)
        }
        if (!StringUtils.isBlank(exercise.optionC)) {
            val optionBean = OptionBean("C", "${exercise.optionC}")
            if (answerList.contains("C")) optionBean.isRight = true
            options.add(optionBean)
        }
        if (!StringUtils.isBlank(exercise.optionD)) {
            val optionBean = OptionBean("D", "${exercise.optionD}")
            if (answerList.contains("D")) optionBean.isRight = true
            options.add(optionBean)
        }
        if (!StringUtils.isBlank(exercise.optionE)) {
            val optionBean = OptionBean("E", "${exercise.optionE}")
            if (answerList.contains("E")) optionBean.isRight = true
            options.add(optionBean)
        }
        if (!StringUtils.isBlank(exercise.optionF)) {
            val optionBean = OptionBean("F", "${exercise.optionF}")
            if (answerList.contains("F")) optionBean.isRight = true
            options.add(optionBean)
        }

        linearLayoutManager = LinearLayoutManager(activity_)
        optionsAdapter = OptionsAdapter(activity_, requireView().findViewById(R.id.single_options), options, R.layout.item_options, true, true)
        optionsAdapter.setItemListener { view: View, position: Int ->
            StudyStatisticsManager.updateStudyStatistics(viewModel)
            // The Boolean that setMultiple returns for the tapped row decides whether its code is
            // added to or removed from localAnswerList.
            updateMockChoiceSelection(localAnswerList, options[position].code, optionsAdapter.setMultiple(position))
            submitAns()
        }

        requireView().findViewById<RecyclerView>(R.id.single_options).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.single_options).adapter = optionsAdapter

        // Replays the restored selection on the adapter, then submits again so the answer sheet
        // and preferences hold this exercise's answer.
        if (isAnswered) {
            var i = 0
            for (option in options) {
                if (localAnswerList.contains(option.code)) {
                    optionsAdapter.setMultiple(i)
                }
                i++
            }
            submitAns()
        }
    }

    fun submitAns() {
        isAnswered = true
        val answerEncoded = encodeMockChoiceSelection(localAnswerList)
        addToAnswerSheet()

        sharedPreferencesUtils.put(exercise.exerciseOpenId, answerEncoded)
    }

    override fun addToAnswerSheet() {
        val formattedSelection = encodeMockChoiceSelection(localAnswerList)

        // When the collection has no value, nothing is added to the answer sheet, although
        // submitAns still writes to preferences.
        if (viewModel.getAnswerCollection().value != null) {
            val answerIterator = viewModel.getAnswerCollection().getValue()!!.iterator()
            // Entries are removed through the iterator while walking the list, and every earlier
            // entry for this exercise goes, so one Answer per open id remains after the add.
            while (answerIterator.hasNext()) {
                val answer = answerIterator.next()
                if (answer.openId == exercise.exerciseOpenId) {
                    answerIterator.remove()
                }
            }

            if (viewModel.getAnswerCollection().getValue() != null)
                viewModel.getAnswerCollection().getValue()!!.add(Answer(exercise.exerciseOpenId, formattedSelection))
        }
    }

    fun <T> listsAreEqual(list1: List<T>, list2: List<T>): Boolean {
        // Checks size and containment both ways and ignores order, so [A,A,B] and [A,B,B] count as
        // equal.
        return list1.size == list2.size && list1.containsAll(list2) && list2.containsAll(list1)
    }
}

internal fun updateMockChoiceSelection(
    selection: MutableList<String>,
    code: String,
    selected: Boolean
) {
    if (selected) {
        if (code !in selection) {
            selection.add(code)
        }
    } else {
        // Removes every copy of the code, not just the first.
        selection.removeAll { it == code }
    }
}

internal fun encodeMockChoiceSelection(selection: List<String>): String {
    // ["C","A","C"] becomes "AC", which init_ splits back into "A" and "C".
    return selection.distinct().sorted().joinToString(separator = "")
}
