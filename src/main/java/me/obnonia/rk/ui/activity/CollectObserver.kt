package me.obnonia.rk.ui.activity

import android.widget.TextView

import org.litepal.LitePal

import me.obnonia.rk.R
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.bean.engbeans.ExerciseStatusBean
import me.obnonia.rk.util.PracticePreferences

/**
 * operateType true marks the exercise collected and false uncollects it. The icon, the in-memory
 * item and the local row all follow it.
 */
class CollectObserver(
    private val activity: ExerciseActivity,
    private val operateType: Boolean,
    private val openId: String
) : ApiCallback<HttpResponse<*>?>(activity) {
    override fun onSuccess(model: String) {
        if (operateType) {
            activity.showToast("已收藏")
            val drawable =
                activity.resources.getDrawable(R.mipmap.icon_practise_collect_selected, null)
            // setCompoundDrawables draws using the drawable's bounds, so the bounds must be set
            // first.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            activity.findViewById<TextView>(R.id.ex_collect)
                .setCompoundDrawables(null, drawable, null, null)
            activity.listOfExercise[activity.localPosition].isCollected = true
        } else {
            activity.showToast("取消收藏")
            val drawable =
                activity.resources.getDrawable(R.mipmap.icon_practise_collect_normal, null)
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            activity.findViewById<TextView>(R.id.ex_collect)
                .setCompoundDrawables(null, drawable, null, null)
            activity.listOfExercise[activity.localPosition].isCollected = false
        }
        val owner = PracticePreferences.ownerFor(activity)
        val item = ExerciseStatusBean()
        item.userOpenId = owner
        item.isCollected = operateType
        item.exerciseOpenId = openId
        // Updates the row matching this exercise and owner, or inserts one if none matches.
        item.saveOrUpdate("exerciseOpenId = ? and userOpenId = ?", openId, owner)
        // Reloads every status row so the activity's cached copy includes this write.
        activity.localCollection = LitePal.findAll(
            ExerciseStatusBean::class.java
        )
    }
}
