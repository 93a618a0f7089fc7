/*
 * Renders one row per exercise group in the answer card, each with the group's type name and a
 * six-column grid bound by an ExCardDialogAdapter. Every bind builds a fresh layout manager and
 * inner adapter, passing along the pager, the dialog and the mock flag.
 */
package me.obnonia.rk.adapter

import android.app.Dialog

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseType
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

class ExCardDialogOutAdapter(val activity: AppCompatActivity,mRecyclerView: RecyclerView,val dataList:List<List<ExerciseDatabaseBean>>,layoutId:Int,val viewPager2: ViewPager2,
                             val dialog: Dialog, val isMock:Boolean = false):RecyclerViewAdapter<List<ExerciseDatabaseBean>>(mRecyclerView,dataList,layoutId) {
    override fun bindData(holder: ViewHolder?, data: List<ExerciseDatabaseBean>?, position: Int) {
       if(holder == null || data == null) {return}
        // foreSize sums the sizes of the groups before this one, found by list equality; with
        // group sizes 5 and 3, the third group gets 8.
        var foreSize = 0
        for(group in dataList){
            if(group == data){
                break
            }
            foreSize += group.size
        }
        val recyclerView = holder.getView<RecyclerView>(R.id.item_card_out_list)
        var exerciseType = ExerciseType.NONE
        // The type is read from the first item, so each group needs at least one item. If no type
        // matches, NONE is kept, and when several match, the last one wins.
        for(type in ExerciseType.values()){
            if(type.typeId == data[0].typeExplain){
                exerciseType = type
            }
        }
        holder.setText(R.id.item_card_out_type,exerciseType.typeName)
        val layoutManager = GridLayoutManager(activity,6)
        val adapter = ExCardDialogAdapter(activity,recyclerView,data,R.layout.item_card,viewPager2,dialog,foreSize,isMock)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }
}
