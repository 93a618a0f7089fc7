/*
 * Recomputes the primary button's label and enabled state from the input text, the saved answer
 * and the activity flags through practicePrimaryState, then applies them.
 */
package me.obnonia.rk.practice

import me.obnonia.rk.practice.SequentialPracticeV2Activity.QuestionHolder

internal class PrimaryStateRefresh(
    private val current: StringBuilder, private val activity: SequentialPracticeV2Activity,
    private val data: PracticeManifestItem, private val position: Int, private val question: PracticeContent,
    private val binding: Long, private val holder: QuestionHolder, private val renderedRun: PracticeRun
) : () -> Unit {
    override fun invoke() {
        val input = current.toString()
        val answer = activity.answers[data.exerciseOpenId]
        val hasAnswer = answer?.submitted == true
        val editable = QuestionHolder.bindCanAnswer(activity, data, question)
        // The last-question flag is true only when a manifest exists and position is its final
        // index, e.g. position 9 with total 10; writes in flight and new-run creation are passed
        // as one busy flag.
        val actionState = practicePrimaryState(
            input, hasAnswer, activity.recite, editable, activity.manifest?.let { position + 1 == it.total } == true,
            activity.writesInFlight > 0 || activity.creatingNewRun, activity.saveFailed
        )
        // The button stays disabled whenever this holder no longer matches the captured binding.
        activity.applyPrimary(
            actionState.first,
            actionState.second && QuestionHolder.bindCurrentBinding(
                activity,
                binding,
                holder,
                position,
                renderedRun
            )
        )
    }
}
