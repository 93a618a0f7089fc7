/*
 * Fills the answer-card grid shown in a dialog: one numbered cell per practice item, styled from
 * the activity's saved answer for that exercise. Clicks call back into the activity to move the
 * pager, then close the dialog.
 */
package me.obnonia.rk.practice

import android.app.Dialog
import android.graphics.Color
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import me.obnonia.rk.R

internal class CardAdapter(
    private val data: PracticeManifest,
    private val activity: SequentialPracticeV2Activity,
    private val capturedRun: String,
    private val dialog: Dialog,
) : RecyclerView.Adapter<SequentialPracticeV2Activity.CardHolder>() {
    override fun getItemCount(): Int = data.total
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SequentialPracticeV2Activity.CardHolder {
        val view = activity.layoutInflater.inflate(R.layout.item_card, parent, false)
        return SequentialPracticeV2Activity.CardHolder(view)
    }
    override fun onBindViewHolder(holder: SequentialPracticeV2Activity.CardHolder, position: Int) {
        val id = data.items[position].exerciseOpenId
        val answer = activity.answers[id]
        holder.label.text = "${position + 1}"
        // A graded result wins; a submitted answer whose result is neither CORRECT nor WRONG falls
        // to the third branch, and only unsubmitted or absent answers get the normal background.
        holder.label.setBackgroundResource(
            when {
                answer?.clientResult == "CORRECT" -> R.drawable.btn_option_right
                answer?.clientResult == "WRONG" -> R.drawable.btn_option_wrong
                id in activity.answered -> R.drawable.btn_option_mock
                else -> R.drawable.btn_option_normal
            },
        )
        holder.label.setTextColor(
            when (answer?.clientResult) {
                "CORRECT" -> Color.parseColor("#04C785")
                "WRONG" -> Color.parseColor("#E94A48")
                else -> ContextCompat.getColor(activity, R.color.app_text_primary)
            },
        )
        holder.label.contentDescription = "第${position + 1}题，${
            if (id in activity.answered) "已答" else if (answer?.draftAnswer.isNullOrBlank()) "未答" else "草稿"
        }"
        // The run id captured when the dialog opened must still be the activity's run, so a tap
        // after a new round started does nothing instead of jumping within another manifest.
        holder.label.setOnClickListener { if (activity.valid() && activity.run?.runId == capturedRun) { activity.moveTo(position); dialog.dismiss() } }
    }
}
