/*
 * Shows a list of questions whose answers expand and collapse on tap. The expanded flag lives on
 * each HotQuestion, not in the adapter, so it survives rebinding. bindData reads the flag to pick
 * the arrow icon and the answer's visibility. A click flips the flag, passes the item to the
 * optional operator callback and rebinds the whole list.
 */
package me.obnonia.rk.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.HotQuestion
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

/**
 * 热点资讯页面问答的适配器
 */
class HotQuestionAdapter constructor(
        mRecyclerView: RecyclerView,
        val dataList: List<HotQuestion>,
        layoutId: Int) : RecyclerViewAdapter<HotQuestion>(mRecyclerView, dataList, layoutId) {

    /**
     * Optional click callback set through setOnItemClickOperator; when it runs, isExpanded has
     * already been toggled.
     */
    private var operator: ((position: Int, question: HotQuestion) -> Unit)? = null

    override fun bindData(holder: ViewHolder?, data: HotQuestion?, position: Int) {
        holder?.run {
            val item = this.getView(R.id.item_hot_question) as LinearLayout
            val title = this.getView(R.id.item_hot_question_title) as TextView
            val content = this.getView(R.id.item_hot_question_content) as TextView
            val icon = this.getView(R.id.item_hot_question_icon) as ImageView
            val divider = this.getView(R.id.divider) as TextView

            data?.run {
                title.text = this.title
                content.text = this.content

                if (this.isExpanded) {
                    icon.setImageResource(R.mipmap.icon_home_up)
                    content.visibility = View.VISIBLE
                } else {
                    icon.setImageResource(R.mipmap.icon_home_down)
                    // GONE removes the collapsed answer from the layout, so the row shrinks to
                    // just the title line.
                    content.visibility = View.GONE
                }

                // Only the last row hides its divider; with three items, position 2 hides it and
                // positions 0 and 1 show it.
                if (position == dataList.size - 1) {
                    divider.visibility = View.GONE
                } else {
                    divider.visibility = View.VISIBLE
                }

                item.setOnClickListener {
                    this.isExpanded = !this.isExpanded
                    this@HotQuestionAdapter.operator?.invoke(position, this)
                    // Rebinding every row after the toggle redraws the icon and answer from the
                    // new flag state.
                    notifyDataSetChanged()
                }
            }
        }
    }

    fun setOnItemClickOperator(listener: (position: Int, question: HotQuestion) -> Unit) {
        this.operator = listener
    }
}
