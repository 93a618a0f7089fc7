/*
 * Binds each collected-item entry to a list row, showing its name and question count, and opens
 * the exercise screen for that entry on a tap. The click handler goes through the shared
 * ExerciseActivity.instance, passing the activity, the "COLLECT_ENTER" tag and the entry's
 * layersOpenId, and then sets the process title to the entry's name.
 */
package me.obnonia.rk.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.Collect
import me.obnonia.rk.ui.activity.ExerciseActivity
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

/**
 * @des 收藏页面的列表项Adapter
 */
class CollectAdapter(val activity: AppCompatActivity, mRecyclerView: RecyclerView, dataLists: MutableList<Collect.Collect_listitem>, layoutId: Int) : RecyclerViewAdapter<Collect.Collect_listitem>( mRecyclerView, dataLists, layoutId) {
    override fun bindData(holder: ViewHolder?, data: Collect.Collect_listitem?, position: Int) {
        // Rows with a null holder or a null item are left unbound.
        if(holder != null && data != null){
            holder.setText(R.id.item_collect_title,data.layersName)
            holder.setText(R.id.item_collect_subtitle,"共" + data.layersCollectNum + "题")
            holder.getView<ConstraintLayout>(R.id.item_collect_view).setOnClickListener {
                ExerciseActivity.instance.start(activity,"COLLECT_ENTER",data.layersOpenId)
                ExerciseActivity.instance.setProcessTitle(data.layersName)
            }
        }
    }

}
