/*
 * Binds each history Layer into a row that shows its name and opens an exercise screen when
 * tapped. Only the first row gets a 20dp top margin, and only the last row shows the "no more
 * data" marker beneath it.
 */
package me.obnonia.rk.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.Layer
import me.obnonia.rk.ui.activity.ExerciseActivity
import me.obnonia.rk.util.DensityUtils
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

class HistoryAdapter(val activity: AppCompatActivity, mRecyclerView: RecyclerView, dataLists: List<Layer>, layoutId: Int)
    : RecyclerViewAdapter<Layer>(mRecyclerView, dataLists, layoutId){
    override fun bindData(holder: ViewHolder?, data: Layer?, position: Int) {
        if (holder == null || data == null) return
        holder.setText(R.id.item_history_title, data.layersName)
        val clickView: ConstraintLayout = holder.getView(R.id.item_history_view)
        // The margin is written in both branches because a recycled view would otherwise keep the
        // 20dp gap it got at position 0.
        if (position == 0) {
            val params = clickView.layoutParams
            (params as ConstraintLayout.LayoutParams).topMargin = DensityUtils.dip2px(activity, 20f)
            clickView.layoutParams = params
        } else {
            val params = clickView.layoutParams
            (params as ConstraintLayout.LayoutParams).topMargin = DensityUtils.dip2px(activity, 0f)
            clickView.layoutParams = params
        }
        // The listener captures this row's data, so it opens the exam entry using that layer's
        // layersOpenId and then sets its name as the title.
        clickView.setOnClickListener { view ->
            ExerciseActivity.instance.start(activity, "EXAM_ENTER", data.layersOpenId)
            ExerciseActivity.instance.setProcessTitle(data.layersName)
        }
        // dataCount - 1 is the last index, and the marker is reset to hidden on all other rows for
        // the same recycling reason.
        if (position == dataCount - 1) {
            holder.setVisible(R.id.noMoreData, true)
        } else {
            holder.setVisible(R.id.noMoreData, false)
        }
    }
}
