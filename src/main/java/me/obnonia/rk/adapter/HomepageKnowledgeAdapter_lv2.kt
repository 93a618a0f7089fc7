/*
 * Expandable-list adapter whose groups are listOfTitle and whose children come from
 * mapOfExpandable, keyed by each group's layersName. Group views show only the name. Child views
 * show finished topics over the total, a progress bar and a percentage, or placeholder text when
 * progress is unavailable. Tapping a child opens a knowledge exercise and records a click event if
 * the user is logged in; otherwise it opens the login screen.
 */
package me.obnonia.rk.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator
import me.obnonia.rk.R
import me.obnonia.rk.baseapp.UserInfo
import me.obnonia.rk.bean.engbeans.Layer
import me.obnonia.rk.ui.activity.ExerciseActivity
import me.obnonia.rk.ui.activity.LoginActivity_kt
import me.obnonia.rk.util.DataPointUtils

class HomepageKnowledgeAdapter_lv2(val context: Context, val listOfTitle:List<Layer>, val mapOfExpandable:HashMap<String, List<Layer>>) : BaseExpandableListAdapter() {
    override fun getGroupCount(): Int {
        return listOfTitle.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // A group with no map entry has 0 children. Groups that share a layersName share one child
        // list.
        return mapOfExpandable[listOfTitle[groupPosition].layersName]?.size ?: 0
    }

    override fun getGroup(groupPosition: Int): Any {
        return listOfTitle[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        // The placeholder Layer is returned only when the group has no entry in the map.
        return mapOfExpandable[listOfTitle[groupPosition].layersName]?.get(childPosition) ?: Layer("0000000F", "none", 0, null, false)
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // The id is the sum of the two positions, so (0,1) and (1,0) both give 1; hasStableIds
        // reports false.
        return groupPosition.toLong() + childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // A recycled view is returned as is, so the title is written only when a view is first
        // inflated.
        if (convertView != null){
            return convertView
        }

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_fghome_expand_l, parent, false)

        val title = view.findViewById<TextView>(R.id.item_knowledge_l2_title)

        title.text = listOfTitle[groupPosition].layersName

        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        // convertView is ignored here, and a fresh child view is inflated on every call.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_fghome_expand_ll, parent, false)

        val line = view.findViewById<LinearLayout>(R.id.item_knowledge_l3)
        val title = view.findViewById<TextView>(R.id.item_knowledge_l3_title)
        val undone = view.findViewById<TextView>(R.id.item_knowledge_l3_undone)
        val done = view.findViewById<TextView>(R.id.item_knowledge_l3_done)
        val progressIndicator = view.findViewById<LinearProgressIndicator>(R.id.linearProgressBar)
        val percent = view.findViewById<TextView>(R.id.item_knowledge_l3_percent)
        view.findViewById<TextView>(R.id.textView).text = "进度 "
        val groupData = listOfTitle[groupPosition]
        val childData = mapOfExpandable[groupData.layersName]?.get(childPosition)
        childData?.let {
            title.text = childData.layersName
            // The total falls back to layersNum when positionTotal is null. Finished topics are
            // clamped into 0..total; for example, total 40 with resumePosition 50 shows 40/40 and
            // 100%. With total 3 and resumePosition 1, the percentage is 33.3 truncated to 33. A
            // total of 0 gives 0% instead of dividing by zero.
            val totalTopics = childData.positionTotal ?: childData.layersNum
            val safeTotalTopics = if (totalTopics < 0) 0 else totalTopics
            val finishTopics = childData.resumePosition.coerceIn(0, safeTotalTopics)
            val progress = if (safeTotalTopics > 0) ((finishTopics.toDouble() / safeTotalTopics.toDouble()) * 100).toInt() else 0
            // progressUnavailable overrides all four displays with placeholders and a 0 bar.
            undone.text = if (childData.progressUnavailable) "" else "/$safeTotalTopics"
            done.text = if (childData.progressUnavailable) "暂不可用" else "$finishTopics"
            progressIndicator.progress = if (childData.progressUnavailable) 0 else progress
            percent.text = if (childData.progressUnavailable) "--" else "$progress%"
            // A click listener is attached only when childData exists, so the placeholder case has
            // no tap action.
            line.setOnClickListener {
                if (UserInfo.isLogin(context)) {
                    ExerciseActivity.instance.start(context, "KNOWLEDGE_ENTER", childData.layersOpenId)
                    ExerciseActivity.instance.setProcessTitle(childData.layersName)
                    // 数据采集
                    val map: HashMap<String, String> =
                        HashMap<String, String>().also {
                            it["module"] = "知识点练习"
                            it["tab_bar"] = "首页"
                            it.put("\$element_content", "${childData.originalName}")
                        }
                    // The event is recorded only after the exercise start call, and only for
                    // logged-in users.
                    DataPointUtils.addSensorsButtonClick(map)
                } else {
                    // A logged-out tap goes to login and records no event.
                    LoginActivity_kt.instance.start(context)
                }
            }
        }

        return view
    }

    /**
     * Returning true lets every child row receive selection and click events.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
