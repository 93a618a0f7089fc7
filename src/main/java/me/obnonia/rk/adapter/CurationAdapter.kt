/*
 * Binds information items to list rows showing the title, creation time and view count, and marks
 * the last row with a no-more-data view. Tapping a row puts the title into the fragment's map and
 * passes that map to DataPointUtils. It then opens a page through RouterActivity, chosen by the
 * item's link type.
 */
package me.obnonia.rk.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.Information
import me.obnonia.rk.ui.activity.RouterActivity
import me.obnonia.rk.ui.fragment.HotPointFragment
import me.obnonia.rk.util.DataPointUtils
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

class CurationAdapter(val activity: AppCompatActivity, mRecyclerView: RecyclerView, dataLists: MutableList<Information>, layoutId: Int,val fragment:HotPointFragment) : RecyclerViewAdapter<Information>(mRecyclerView, dataLists, layoutId) {
    override fun bindData(holder: ViewHolder?, data: Information?, position: Int) {
        if (holder == null || data == null){return}
        holder.setText(R.id.item_hot_title,data.title)
        holder.setText(R.id.item_hot_createtime,data.createTime)
        holder.setText(R.id.item_hot_numofview,data.numberOfViews)
        val view = holder.getView<ConstraintLayout>(R.id.item_hot_view)

        // Visibility is set both ways because rows are recycled; with a dataCount of 10, only
        // position 9 shows the view.
        if(position == dataCount-1){
            holder.setVisible(R.id.noMoreData,true)
        }else{
            holder.setVisible(R.id.noMoreData,false)
        }

        view.setOnClickListener {
            // The fragment's map is changed in place, so this key keeps the title of the last row
            // clicked.
            fragment.map.put("\$element_content",data.title)
            DataPointUtils.addSensorsButtonClick(fragment.map)
            // A linkType other than these two does nothing beyond the tracking call, and an
            // H5_ONLINE item with a null linkUrl opens nothing.
            if(data.linkType == "H5_NATIVE"){
                RouterActivity.start(activity, "https://h5.example/english/examSpots/detail/?openId=" + data.openId)
            }else if(data.linkType == "H5_ONLINE"){
                data.linkUrl?.let { it1 -> RouterActivity.start(activity, it1) }
            }
        }

    }
}
