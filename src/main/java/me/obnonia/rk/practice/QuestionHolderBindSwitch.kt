/*
 * Switches one question to the latest content revision: it checks state on the UI thread, runs
 * store.switchLocalRevision on the PracticeV2Sync.io executor, then applies the result back on the
 * UI thread. The switching set works as a per-exercise lock held until either completion path
 * removes it.
 */
package me.obnonia.rk.practice

internal class QuestionHolderBindSwitch(
    private val activity: SequentialPracticeV2Activity,
    private val renderedRun: PracticeRun,
    private val data: PracticeManifestItem,
    private val binding: Long,
    private val holder: SequentialPracticeV2Activity.QuestionHolder,
    private val position: Int,
    private val latest: PracticeContent?
) : () -> Unit {
    override fun invoke() {
        if (!SequentialPracticeV2Activity.QuestionHolder.currentBinding(activity,
                binding,
                holder,
                position,
                renderedRun
            )
        ) return
        // Pending auto-advance is cancelled even if the switch is refused below.
        activity.autoAdvance.cancel()
        val run = activity.run
        // Only switch the question that is still shown in the same run.
        if (run?.runId != renderedRun.runId ||
            activity.manifest?.items?.getOrNull(activity.pager.currentItem)?.exerciseOpenId != data.exerciseOpenId
        ) return
        val activeRun = activity.run ?: return
        // A switch while writes are pending is refused with a toast.
        if (activity.writesInFlight > 0) { activity.toast("正在保存，请稍后切换"); return }
        // add returns false when a switch for this exercise is already running, so repeated taps
        // start only one.
        if (!activity.switching.add(data.exerciseOpenId)) return
        activity.refreshQuestion(data.exerciseOpenId)
        PracticeV2Sync.io.execute {
            try {
                val answer = activity.store.switchLocalRevision(activity.owner, activity.scope, activeRun, data, latest)
                activity.runOnUiThread {
                    // The lock is released first, even when the result is discarded, so the
                    // exercise never stays locked.
                    activity.switching.remove(data.exerciseOpenId)
                    // Results for an invalid activity or a replaced run are dropped.
                    if (!activity.valid() || activity.run?.runId != activeRun.runId) return@runOnUiThread
                    // Any unsaved edit is discarded, and the returned answer and latest content
                    // replace the cached state.
                    activity.pendingEdits.remove(data.exerciseOpenId)
                    activity.answers[data.exerciseOpenId] = answer
                    activity.presented[data.exerciseOpenId] = latest
                    activity.refreshQuestion(data.exerciseOpenId)
                }
            } catch (e: Exception) {
                // Any exception reports a storage failure, but only while the activity is valid
                // and still on the same run.
                activity.runOnUiThread {
                    activity.switching.remove(data.exerciseOpenId)
                    if (activity.valid() && activity.run?.runId == activeRun.runId) {
                        activity.storageFailure()
                        activity.refreshQuestion(data.exerciseOpenId)
                    }
                }
            }
        }
    }
}
