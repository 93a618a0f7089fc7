/*
 * Binds Layer items through the shared RecyclerView adapter, but bindData writes nothing, so every
 * row shows its layout exactly as inflated.
 */
package me.obnonia.rk.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import me.obnonia.rk.bean.engbeans.Layer
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

class HomepageKnowledgeAdapter_lv1(context: Context, mRecyclerView: RecyclerView, dataLists: List<Layer>, layoutId: Int)
    : RecyclerViewAdapter<Layer>(mRecyclerView, dataLists, layoutId) {
    override fun bindData(holder: ViewHolder?, data: Layer?, position: Int) {
    }
}
