/*
 * Lists disciplines so the user can pick one: the row at selectedPosition gets a stroked
 * background and a visible check view, while every other row is grey with the check hidden.
 * Tapping a row logs an analytics click and saves the discipline's openId. It then opens
 * MainActivity unless the list was shown from the homepage, hands the discipline to the activity's
 * view model and closes the activity.
 */
package me.obnonia.rk.adapter

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import java.util.HashMap

import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.Discipline
import me.obnonia.rk.ui.activity.MainActivity
import me.obnonia.rk.ui.activity.SelectDisciplineActivity
import me.obnonia.rk.util.DataPointUtils
import me.obnonia.rk.util.SpStore
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

class SelectDisciplineAdapter(
    mRecyclerView: RecyclerView,
    dataLists: List<Discipline>,
    layoutId: Int,
    val activity: SelectDisciplineActivity,
    var selectedPosition: Int = -1,
    var isHomepage: Boolean = false
) : RecyclerViewAdapter<Discipline>(mRecyclerView, dataLists, layoutId) {

    override fun bindData(holder: ViewHolder?, data: Discipline?, position: Int) {
        if (holder != null && data != null) {
            holder.setText(R.id.subject_title, data.disciplineName)
            val subjectSelected = holder.getView<ImageView>(R.id.subject_selected)
            if (position == selectedPosition) {
                holder.setBackgroundRes(R.id.subject_background, R.drawable.dialog_normal_bg_stroke)
                subjectSelected.visibility = View.VISIBLE
            } else {
                holder.setBackgroundRes(R.id.subject_background, R.drawable.dialog_normal_bg_grey)
                // INVISIBLE rather than GONE keeps the row layout the same whether or not it is
                // selected.
                subjectSelected.visibility = View.INVISIBLE
            }

            holder.itemView.setOnClickListener {
                val addMap = HashMap<String, String?>().apply {
                    // The backslash escapes Kotlin's string template, so the key is literal text
                    // that starts with a dollar sign.
                    put("\$title", "学科选择页面")
                    put("\$element_content", data.disciplineName)
                }
                DataPointUtils.addSensorsButtonClick(addMap)
                // Set before the refresh below, so the rebind highlights the tapped row.
                selectedPosition = position

                SpStore.getLastDiscipline(activity)
                    .put("localDiscipline", data.disciplineOpenId)
                if (!isHomepage) {
                    MainActivity.start(activity, "selectDiscipline")
                }
                activity.viewModel.setLocalDiscipline(data)
                activity.finish()
                notifyDataSetChanged()
            }
        }
    }
}
