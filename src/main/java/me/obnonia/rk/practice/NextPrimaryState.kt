/*
 * Primary button shows 下一题, enabled only when ready with no pending write, save failure or new
 * run.
 */
package me.obnonia.rk.practice

internal class NextPrimaryState(private val activity: SequentialPracticeV2Activity) : () -> Unit {
    override fun invoke() { activity.applyPrimary("下一题", activity.ready && activity.writesInFlight == 0 && !activity.saveFailed && !activity.creatingNewRun) }
}
