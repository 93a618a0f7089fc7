/*
 * Swaps newer content into a question only while bindCurrentBinding still accepts the captured
 * state: it cancels any pending auto-advance, records the content as presented, and asks the
 * activity to refresh that question.
 */
package me.obnonia.rk.practice

import me.obnonia.rk.practice.SequentialPracticeV2Activity.QuestionHolder

internal class PresentLatestQuestion(
    private val activity: SequentialPracticeV2Activity, private val data: PracticeManifestItem,
    private val latest: PracticeContent, private val binding: Long, private val holder: QuestionHolder,
    private val position: Int, private val renderedRun: PracticeRun
) : () -> Unit {
    override fun invoke() { if (QuestionHolder.bindCurrentBinding(activity, binding, holder, position, renderedRun)) {
        activity.autoAdvance.cancel(); activity.presented[data.exerciseOpenId] = latest; activity.refreshQuestion(data.exerciseOpenId)
    } }
}
