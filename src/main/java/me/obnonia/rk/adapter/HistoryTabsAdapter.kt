/*
 * Renders a row of tabs for items of any type, using toString() as the label. The item at
 * selectedPosition is drawn with a visible marker and bold 16sp dark text, and the others with a
 * hidden marker and 15sp grey text. Tapping a tab moves the selection, which rebinds every item,
 * and then calls the optional listener with the item and its position. Each tab's width is forced
 * to itemWidth.
 */
package me.obnonia.rk.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import me.obnonia.rk.R
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

/**
 * itemWidth goes straight into layoutParams.width, so it is in pixels with no dp conversion, and
 * selectedPosition is the index highlighted at start.
 */
class HistoryTabsAdapter<T>(mRecyclerView: RecyclerView,
                            dataList:List<T>,
                            layoutId: Int,
                            val itemWidth: Int = 125,
                            var selectedPosition: Int = 0) : RecyclerViewAdapter<T>(mRecyclerView, dataList, layoutId) {

    /**
     * The listener is optional: it is checked with isInitialized before it is called, so tabs
     * still switch selection if setOnTabsClickListener was never called.
     */
    lateinit var clickListener: (T, Int) -> Unit

    override fun bindData(holder: ViewHolder?, data: T?, position: Int) {
        if (holder == null || data == null) return
        holder.setText(R.id.fghome_tabs_title, data.toString())

        // Both branches set the marker, colour, size and typeface, so a recycled view never keeps
        // the other state's style.
        if (position == selectedPosition) {
            (holder.getView(R.id.fghome_tabs_isSelected) as TextView).visibility = View.VISIBLE
            val title = (holder.getView(R.id.fghome_tabs_title) as TextView)
            title.setTextColor(ContextCompat.getColor(title.context, R.color.col_222))
            (holder.getView(R.id.fghome_tabs_title) as TextView).textSize = 16f
            (holder.getView(R.id.fghome_tabs_title) as TextView).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        } else {
            (holder.getView(R.id.fghome_tabs_isSelected) as TextView).visibility = View.INVISIBLE
            (holder.getView(R.id.fghome_tabs_title) as TextView).setTextColor(Color.parseColor("#919599"))
            (holder.getView(R.id.fghome_tabs_title) as TextView).textSize = 15f
            (holder.getView(R.id.fghome_tabs_title) as TextView).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        }
        // position is captured at bind time, and setSelected runs before the callback, so the
        // highlight has already moved when the listener fires.
        holder.setOnClickListener(R.id.item_tab_view) {
            setSelected(position)
            if (::clickListener.isInitialized) {
                clickListener.invoke(data, position)
            }
        }
        // 设置宽度
        val layout = holder.getView(R.id.item_tab_view) as LinearLayout
        // Writing layoutParams back is what applies the new width; changing lp alone would not
        // trigger a relayout.
        val lp = layout.layoutParams
        lp.width = itemWidth
        layout.layoutParams = lp

    }
    fun setOnTabsClickListener(clickListener: (T, Int) -> Unit) {
        this.clickListener = clickListener
    }
    /**
     * This calls notifyDataSetChanged, so every item is rebound rather than only the old and new
     * tabs. The position is not range-checked.
     */
    fun setSelected(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }
}
