/*
 * Shows one row per wrong-list item, with its layer name and a subtitle giving its wrong-question
 * count. Tapping the row starts ExerciseActivity through its instance object in the "WRONG_ENTER"
 * mode with the item's layersOpenId, then sets the process title to the layer name.
 */
package me.obnonia.rk.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.Wrong
import me.obnonia.rk.ui.activity.ExerciseActivity
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

class WrongAdapter(
    val activity: AppCompatActivity,
    mRecyclerView: RecyclerView,
    dataLists: List<Wrong.Wrong_listitem>,
    layoutId: Int
) : RecyclerViewAdapter<Wrong.Wrong_listitem>(
    mRecyclerView, dataLists, layoutId
) {

    override fun bindData(holder: ViewHolder?, data: Wrong.Wrong_listitem?, position: Int) {
        if (holder != null && data != null) {
            holder.setText(R.id.item_wrong_title, data.layersName)
            // The count is joined into the text as is; with layersWrongNum 12 the subtitle reads
            // 共12题.
            holder.setText(R.id.item_wrong_subtitle, "共" + data.layersWrongNum + "题")
            val view = holder.getView<ConstraintLayout>(R.id.item_wrong_view)
            view.setOnClickListener {
                // start runs before setProcessTitle, and both calls go through the same instance
                // object.
                ExerciseActivity.instance.start(activity, "WRONG_ENTER", data.layersOpenId)
                ExerciseActivity.instance.setProcessTitle(data.layersName)
            }
        }
    }

}
