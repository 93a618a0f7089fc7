/*
 * Lists subjects with one highlighted row. A tap stores the subject's openId, moves the highlight,
 * gives the view model the whole list, logs an analytics click and closes the activity. Besides
 * the selection style, each bind toggles top and bottom decoration views according to the row's
 * position.
 */
package me.obnonia.rk.adapter

import android.graphics.Color

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.HashMap

import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.Subject
import me.obnonia.rk.ui.activity.SelectSubjectActivity
import me.obnonia.rk.util.DataPointUtils
import me.obnonia.rk.util.SpStore
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

class SelectSubjectAdapter(
    mRecyclerView: RecyclerView,
    val dataList: List<Subject>,
    layoutId: Int,
    val activity: SelectSubjectActivity,
    var selectedPosition: Int = 0,
) : RecyclerViewAdapter<Subject>(mRecyclerView, dataList, layoutId) {

    override fun bindData(holder: ViewHolder?, data: Subject?, position: Int) {
        if (holder != null && data != null) {
            holder.setText(R.id.major_title, data.subjectName)
            // 若为选择项则调整样式
            if (position == selectedPosition) {
                holder.setBackgroundRes(R.id.major_background, R.drawable.btn_change_click)
                holder.setTextColor(R.id.major_title, Color.parseColor("#FFFFFF"))
            } else {
                holder.setBackgroundRes(R.id.major_background, R.drawable.dialog_normal_bg)
                holder.setTextColor(R.id.major_title, ContextCompat.getColor(holder.itemView.context,
                    R.color.col_222
                ))
            }

            // 调整首尾项的显示
            if (position == 0) {
                // Position 0 is checked first, so in a one-item list the top view shows and the
                // bottom view never does.
                holder.setVisible(R.id.item_top, true)
                holder.setVisible(R.id.item_bottom, false)
            } else if (position == dataCount - 1) {
                // The last row is taken as dataCount - 1; with five items that is position 4.
                holder.setVisible(R.id.item_top, false)
                holder.setVisible(R.id.item_bottom, true)
            } else {
                holder.setVisible(R.id.item_top, false)
                holder.setVisible(R.id.item_bottom, false)
            }

            // The listener sits on major_background rather than the whole item view, so only that
            // area reacts.
            holder.setOnClickListener(R.id.major_background) {
                // 存入信息
                SpStore.getLocalSubjectStore(activity)
                    .put("localSubject", data.subjectOpenId)

                // 更新选中项并通知adapter刷新, 再把科目列表交给viewModel
                setSelected(position)
                activity.viewModel.setSubjectList(dataList)

                val addMap = HashMap<String, String?>().apply {
                    put("module", "科目选择模块")
                    put("tab_bar", "首页")
                    put("\$element_content", data.subjectName)
                }
                DataPointUtils.addSensorsButtonClick(addMap)
                activity.finish()
            }
        }
    }

    /**
     * Rebinds every row, because both the old and the new highlighted rows change; a position
     * outside the list just leaves no row highlighted.
     */
    fun setSelected(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

}
