/*
 * Builds the answer-card sections for a mock exam, one row per group of exercises. Each row titles
 * its group by exercise type. It fills a nested six-column grid with a MockSubmitExCardAdapter and
 * passes the count of exercises in earlier groups, so numbering continues across sections.
 */
package me.obnonia.rk.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseType
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

class MockSubmitCardOutAdapter(val activity: AppCompatActivity,
                               mRecyclerView: RecyclerView,
                               val dataList: List<List<ExerciseDatabaseBean>>,
                               layoutId: Int) : RecyclerViewAdapter<List<ExerciseDatabaseBean>>(mRecyclerView, dataList, layoutId) {

    override fun bindData(holder: ViewHolder?, data: List<ExerciseDatabaseBean>?, position: Int) {
        if (holder == null || data == null) return
        holder.also {
            var foreSize = 0
            // The offset sums group sizes up to the first group equal to data. With sizes 10, 5
            // and 8, the third group gets 15, so its cards are numbered from 16.
            for (group in dataList) {
                if (group == data) {
                    break
                }
                foreSize += group.size
            }

            val itemList = it.getView(R.id.item_card_out_list) as RecyclerView
            // Reading data[0] requires each group to be non-empty. The loop keeps the last
            // ExerciseType whose typeId matches and falls back to NONE when none match.
            val typeId = data[0].typeExplain
            var exerciseType: ExerciseType = ExerciseType.NONE
            for (type in ExerciseType.values()) {
                if (type.typeId == typeId) {
                    exerciseType = type
                }
            }
            it.setText(R.id.item_card_out_type, exerciseType.typeName)

            //设置布局管理器
            val layoutManager = GridLayoutManager(activity, 6)
            val listAdapter = MockSubmitExCardAdapter(activity, itemList, data, R.layout.item_card, foreSize)
            itemList.layoutManager = layoutManager
            itemList.adapter = listAdapter
        }
    }
}
