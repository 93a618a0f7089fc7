/*
 * Lists past mock exams with the subject, the exam time and a score colored by pass or fail.
 * bindData builds the score text as a span and attaches an icon drawable to each subtitle line. It
 * also makes the row open ExerciseActivity in MOCK_REVIEW mode for that mock's id.
 */
package me.obnonia.rk.adapter

import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.MockList
import me.obnonia.rk.ui.activity.ExerciseActivity
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

class MockRecordAdapter(val activity: AppCompatActivity,
                        mRecyclerView: RecyclerView,
                        dataLists: List<MockList>,
                        layoutId: Int) : RecyclerViewAdapter<MockList>(mRecyclerView, dataLists, layoutId) {

    override fun bindData(holder: ViewHolder?, data: MockList?, position: Int) {
        if (holder == null || data == null) return
        holder.also {
            it.setText(R.id.item_mockrecord_title, data.subjectName)
            it.setText(R.id.item_mockrecord_subtitle1, "考试时间:${data.createTime}")

            // The prefix 考试成绩: is five characters, so the span starts at index 5 and covers only
            // the score's toString. For a score of 85.5 it covers indexes 5 to 9 and leaves 分
            // uncolored.
            val subTitle = SpannableString("考试成绩:${data.gotScoreFloat}分")
            val greenSpan = ForegroundColorSpan(Color.parseColor("#1AB086"))
            val redSpan = ForegroundColorSpan(Color.parseColor("#EC6355"))
            // A score equal to passScore counts as passing and gets greenSpan; only a score below
            // it gets redSpan.
            if (data.gotScoreFloat >= data.passScore) {
                subTitle.setSpan(greenSpan, 5, 5 + data.gotScoreFloat.toString().length, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE)
            } else {
                subTitle.setSpan(redSpan, 5, 5 + data.gotScoreFloat.toString().length, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            (it.getView(R.id.item_mockrecord_subtitle) as TextView).text = subTitle

            val scoreDrawable = activity.resources.getDrawable(R.mipmap.icon_list_kscj_normal, null)
            // setCompoundDrawables draws with these explicit bounds. The top of 2 pushes the icon
            // down 2 px, and since the bottom stays at minimumHeight the drawn height is 2 px less
            // than that.
            scoreDrawable.setBounds(0, 2, scoreDrawable.minimumWidth, scoreDrawable.minimumHeight)
            val timeDrawable = activity.resources.getDrawable(R.mipmap.icon_list_kssj_normal, null)
            timeDrawable.setBounds(0, 2, timeDrawable.minimumWidth, timeDrawable.minimumHeight)
            (it.getView(R.id.item_mockrecord_subtitle) as TextView).setCompoundDrawables(scoreDrawable, null, null, null)
            (it.getView(R.id.item_mockrecord_subtitle1) as TextView).setCompoundDrawables(timeDrawable, null, null, null)

            (it.getView(R.id.item_mockrecord_view) as ConstraintLayout).setOnClickListener {
                // On each row click the review screen is started first, and the process title is
                // set on ExerciseActivity.instance afterwards.
                ExerciseActivity.instance.start(activity, "MOCK_REVIEW", data.mockOpenId, true)
                ExerciseActivity.instance.setProcessTitle(data.subjectName)
            }
        }
    }
}
