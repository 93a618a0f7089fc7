/*
 * Handles the submit-or-advance action for one bound question: while the answer can still be given
 * it triggers the submit button, otherwise it advances; a stale binding does nothing.
 */
package me.obnonia.rk.practice

import android.widget.Button

internal class QuestionHolderBindSubmit(
    private val activity: SequentialPracticeV2Activity,
    private val data: PracticeManifestItem,
    private val submit: Button,
    private val binding: Long,
    private val holder: SequentialPracticeV2Activity.QuestionHolder,
    private val position: Int,
    private val renderedRun: PracticeRun,
    private val question: PracticeContent
) : () -> Unit {
    override fun invoke() {
        if (SequentialPracticeV2Activity.QuestionHolder.currentBinding(
                activity,
                binding,
                holder,
                position,
                renderedRun
            )
        ) {
            // An unanswered question is submitted; otherwise move on to the next one.
            if (!activity.recite &&
                SequentialPracticeV2Activity.QuestionHolder.canAnswer(activity, data, question) &&
                activity.answers[data.exerciseOpenId]?.submitted != true
            ) {
                // Clicks only when no writes are in flight, no save has failed and the primary
                // button is enabled; otherwise the action is dropped without advancing.
                if (
                    activity.writesInFlight == 0 &&
                    !activity.saveFailed &&
                    activity.primary.isEnabled
                ) submit.performClick()
                return
            }
            // Reached when reciting, when canAnswer is false, or when the answer is already
            // submitted.
            activity.nextQuestion()
        }
    }
}
