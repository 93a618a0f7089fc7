/*
 * Each Layer row hosts a non-scrolling expandable list with one group, the layer itself, whose
 * children are its childLayers, and hands them to HomepageKnowledgeAdapter_lv2. The expand and
 * collapse listeners swap the group's arrow icon between up and down.
 */
package me.obnonia.rk.adapter

import androidx.recyclerview.widget.RecyclerView
import android.widget.ImageView
import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.Layer
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder
import me.obnonia.rk.widget.NoScrollExpandView

class HomepageKnowledgeAdapter_l0(mRecyclerView: RecyclerView, dataLists: List<Layer>, layoutId: Int)
    : RecyclerViewAdapter<Layer>(mRecyclerView, dataLists, layoutId) {
    override fun bindData(holder: ViewHolder?, data: Layer?, position: Int) {
        if (data == null || holder == null) return
        val list = holder.getView(R.id.item_knowledge_subLevelList) as NoScrollExpandView
        val listData = listOf(data)
        // The map is keyed by layersName, and a layer with null childLayers gets no entry, so lv2
        // reports zero children for it.
        val map:HashMap<String, List<Layer>> = HashMap()
        for (e in listData) {
            e.childLayers?.let {map.put(e.layersName, e.childLayers!!) }
        }
        // A new adapter is created and set on every bind.
        list.setAdapter(HomepageKnowledgeAdapter_lv2(context, listData, map))
        // it is the group position, used here as a child-view index; with the single group this is
        // index 0, the group header.
        list.setOnGroupCollapseListener {
            list.getChildAt(it).findViewById<ImageView>(R.id.item_knowledge_l2_expand).setImageResource(R.mipmap.icon_home_down)
        }
        list.setOnGroupExpandListener {
            list.getChildAt(it).findViewById<ImageView>(R.id.item_knowledge_l2_expand).setImageResource(R.mipmap.icon_home_up)
        }
    }
}
