/*
 * Opens SequentialPracticeV2Activity once a practice owner exists and
 * PracticePreferences.canContinue agrees, then finishes the calling activity so it leaves the back
 * stack.
 */
package me.obnonia.rk.practice

import android.content.Intent

import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.util.PracticePreferences

object PracticeV2Entry {
    /**
     * Chapter entry: if there is no owner, the caller's fallback runs instead of a toast, and the
     * layer is passed as the layerOpenId extra.
     */
    fun chapter(activity: BaseActivity, subject: String, discipline: String, layer: String, fallback: () -> Unit) {
        val owner = PracticePreferences.ownerFor(activity)
        if (owner.isBlank()) {
            fallback()
            return
        }
        // A false result stops silently, with no fallback or toast.
        if (!PracticePreferences.canContinue(activity, activity.isFinishing)) return
        activity.startActivity(Intent(activity, SequentialPracticeV2Activity::class.java)
            .putExtra("subject", subject)
            .putExtra("discipline", discipline)
            .putExtra("layerOpenId", layer))
        // The activity finishes only after the new screen has been started.
        activity.finish()
    }

    fun enter(activity: BaseActivity, subject: String, discipline: String) {
        val owner = PracticePreferences.ownerFor(activity)
        if (owner.isBlank()) {
            activity.showToast("\u8bf7\u767b\u5f55\u540e\u518d\u5237\u9898")
            return
        }
        if (!PracticePreferences.canContinue(activity, activity.isFinishing)) return
        activity.startActivity(Intent(activity, SequentialPracticeV2Activity::class.java)
            .putExtra("subject", subject)
            .putExtra("discipline", discipline))
        activity.finish()
    }
}
