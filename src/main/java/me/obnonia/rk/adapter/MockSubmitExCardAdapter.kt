/*
 * Renders the numbered cards of one mock-exam section and marks those with a saved answer. Numbers
 * continue from foreSize. Each card's look comes from a per-subject preference store. Fill-in
 * exercises use the store ending in _Fill, single and multiple choice share the other store, and
 * other types get no styling here.
 */
package me.obnonia.rk.adapter

import android.graphics.Color
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean.ExercisePreformType
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

class MockSubmitExCardAdapter constructor(val activity: AppCompatActivity,
                                          mRecyclerView: RecyclerView,
                                          dataLists: List<ExerciseDatabaseBean>,
                                          layoutId: Int,
                                          val foreSize: Int = 0) : RecyclerViewAdapter<ExerciseDatabaseBean>(mRecyclerView, dataLists, layoutId) {

    override fun bindData(holder: ViewHolder?, data: ExerciseDatabaseBean?, position: Int) {
        if (data != null && holder != null) {
            // Each store name is the current subject from PracticePreferences plus a fixed suffix,
            // so saved answers are kept apart per subject.
            val sharedPreferencesUtil = SharedPreferencesUtils.practice(activity, PracticePreferences.subjectFor(activity) + "MockExerciseRemembered")
            val sharedPreferencesUtilFill = SharedPreferencesUtils.practice(activity, PracticePreferences.subjectFor(activity) + "MockExerciseRemembered_Fill")

            val btnPosition = holder.getView(R.id.item_card_position) as TextView
            // Cards count from 1: with foreSize 15, position 0 shows 16.
            btnPosition.text = (foreSize + position + 1).toString()

            when(data.preformType) {
                ExercisePreformType.FILL -> setMockColor(data, btnPosition, sharedPreferencesUtilFill)

                ExercisePreformType.SINGLE -> setMockColor(data, btnPosition, sharedPreferencesUtil)
                ExercisePreformType.MULTIPLE -> setMockColor(data, btnPosition, sharedPreferencesUtil)

                else -> {
                }
            }
        }
    }

    private fun setMockColor(data: ExerciseDatabaseBean, btnPosition: TextView, sharedPreferencesUtil: SharedPreferencesUtils) {
        // A missing key returns the default none and counts as unanswered. A stored string equal
        // to none is treated the same way.
        if (sharedPreferencesUtil.getString(data.exerciseOpenId, "none") != "none") {
            btnPosition.setTextColor(Color.parseColor("#4185F6"))
            // Answered cards get the btn_option_mock background and a fixed text color; unanswered
            // ones get btn_option_normal and col_222.
            btnPosition.setBackgroundResource(R.drawable.btn_option_mock)
        } else {
            btnPosition.setTextColor(ContextCompat.getColor(btnPosition.context, R.color.col_222))
            btnPosition.setBackgroundResource(R.drawable.btn_option_normal)
        }
    }
}
