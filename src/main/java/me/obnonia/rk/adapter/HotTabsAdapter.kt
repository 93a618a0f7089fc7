/*
 * Renders the hot-news page's type tabs with fixed-width items and a highlighted selection. A
 * title click asks the fragment to load the list for the current discipline and the clicked type.
 * It then marks isSelected on every tab by name and calls setSelected, which stores the index and
 * rebinds all rows. A click does nothing while the viewModel's localDiscipline holds no value.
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
import me.obnonia.rk.bean.engbeans.InformationType
import me.obnonia.rk.ui.fragment.HotPointFragment
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

/**
 * 热点页面顶部tab的适配器
 */
open class HotTabsAdapter(mRecyclerView: RecyclerView,
                     val dataList: List<InformationType>,
                     layoutId: Int,
                     val fragment: HotPointFragment,
                     var selectedPosition: Int = -1,
                     val itemWidth: Int = 125) : RecyclerViewAdapter<InformationType>(mRecyclerView, dataList, layoutId) {

    override fun bindData(holder: ViewHolder?, data: InformationType?, position: Int) {
        if (holder == null || data == null) return
        holder.also {
            it.setText(R.id.fghome_tabs_title, data.name)
            // Both branches keep the title at 16f. The selected tab differs by its visible
            // indicator, the col_222 color and bold weight. Other tabs hide the indicator with
            // INVISIBLE, so each row keeps its size.
            if (position == selectedPosition) {
                (it.getView(R.id.fghome_tabs_isSelected) as TextView).visibility = View.VISIBLE
                (it.getView(R.id.fghome_tabs_title) as TextView).setTextColor(ContextCompat.getColor(it.getView<View>(R.id.fghome_tabs_title).context, R.color.col_222))
                (it.getView(R.id.fghome_tabs_title) as TextView).textSize = 16f
                (it.getView(R.id.fghome_tabs_title) as TextView).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            } else {
                (it.getView(R.id.fghome_tabs_isSelected) as TextView).visibility = View.INVISIBLE
                (it.getView(R.id.fghome_tabs_title) as TextView).setTextColor(Color.parseColor("#919599"))
                (it.getView(R.id.fghome_tabs_title) as TextView).textSize = 16f
                (it.getView(R.id.fghome_tabs_title) as TextView).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }

            it.setOnClickListener(R.id.fghome_tabs_title) {
                if (fragment.viewModel.localDiscipline.value != null) {
                    fragment.getListOfInformation(fragment.viewModel.localDiscipline.value!!.disciplineOpenId, data.type)

                    // The flag is set by name match, so any other tab with the same name as the
                    // clicked one is also marked selected.
                    dataList.forEach {
                        it.isSelected = it.name == data.name
                    }

                    setSelected(position)
                }
            }

            val itemView = it.getView(R.id.item_tab_view_hot) as LinearLayout
            // Layout params width is in pixels, so the default itemWidth of 125 gives each tab 125
            // px whatever the screen density; it is reapplied on every bind.
            itemView.layoutParams = itemView.layoutParams.apply { width = itemWidth }
        }
    }

    fun setSelected(position: Int) {
        this.selectedPosition = position
        notifyDataSetChanged()
    }
}
