/*
 * Renders the home page's subject tabs and tracks which one is highlighted. bindData styles each
 * row from selectedPosition. A title click records the subject, sends an analytics click event,
 * hands the list to the fragment's viewModel and then calls setSelected. setSelected stores the
 * new index and rebinds every row, so the previously highlighted tab loses its styling.
 * selectedPosition defaults to -1, so no tab is highlighted until one is set.
 */
package me.obnonia.rk.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.Subject
import me.obnonia.rk.ui.fragment.HomeNewFragment
import me.obnonia.rk.util.DataPointUtils
import me.obnonia.rk.util.SpStore
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

/**
 * 首页顶部tab的适配器
 */
class HomepageTabAdapter(mRecyclerView: RecyclerView, val dataList: List<Subject>, layoutId: Int, val fragment: HomeNewFragment, var selectedPosition: Int = -1) : RecyclerViewAdapter<Subject>(mRecyclerView, dataList, layoutId) {

    override fun bindData(holder: ViewHolder?, data: Subject?, position: Int) {
        if (holder == null || data == null) return
        holder.apply {
            this.setText(R.id.fghome_tabs_title, data.subjectName)
            // The selected row shows the indicator view and a larger bold title (18f). Every other
            // row hides the indicator with INVISIBLE, which keeps its space so rows don't shift,
            // and uses a 15f normal title.
            if (position == selectedPosition) {
                (this.getView(R.id.fghome_tabs_isSelected) as TextView).visibility = View.VISIBLE
                (this.getView(R.id.fghome_tabs_title) as TextView).setTextColor(ContextCompat.getColor(getView<View>(R.id.fghome_tabs_title).context, R.color.col_222))
                (this.getView(R.id.fghome_tabs_title) as TextView).textSize = 18f
                (this.getView(R.id.fghome_tabs_title) as TextView).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            } else {
                (this.getView(R.id.fghome_tabs_isSelected) as TextView).visibility = View.INVISIBLE
                (this.getView(R.id.fghome_tabs_title) as TextView).setTextColor(Color.parseColor("#7F8083"))
                (this.getView(R.id.fghome_tabs_title) as TextView).textSize = 15f
                (this.getView(R.id.fghome_tabs_title) as TextView).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }

            this.setOnClickListener(R.id.fghome_tabs_title) {
                // Storing the subject under localSubject and sending the event need the fragment's
                // activity, so both are skipped while the fragment is detached; the viewModel
                // update and reselection below run either way.
                if (fragment.activity != null) {
                    //神策埋点添加科目tab_bar模块点击
                    SpStore.getLocalSubjectStore(fragment.activity!!).put("localSubject", data.subjectOpenId)
                    val map = HashMap<String, String?>()
                    map["module"] = "科目选择模块"
                    map["tab_bar"] = "首页"
                    map["\$element_content"] = data.subjectName
                    DataPointUtils.addSensorsButtonClick(map)
                }

                fragment.viewModel.setSubjectList(dataList)
                setSelected(position)
            }
        }
    }

    /**
     * Setting the index alone would not restyle anything; notifyDataSetChanged makes bindData run
     * again for all rows against the new value.
     */
    fun setSelected(position: Int) {
        this.selectedPosition = position
        notifyDataSetChanged()
    }
}
