/*
 * Handles a tap on one answer option: after a chain of gates it rewrites the shared answer buffer
 * in place, repaints the options through the paintChoices reference, and saves the new answer with
 * a callback that refreshes feedback.
 */
package me.obnonia.rk.practice

import kotlin.jvm.internal.Ref

internal class QuestionHolderBindSelect(
    private val activity: SequentialPracticeV2Activity,
    private val displayedType: String,
    private val data: PracticeManifestItem,
    private val current: StringBuilder,
    private val code: String,
    private val paintChoices: Ref.ObjectRef<() -> Unit>,
    private val question: PracticeContent,
    private val renderedRun: PracticeRun,
    private val binding: Long,
    private val holder: SequentialPracticeV2Activity.QuestionHolder,
    private val position: Int
) : () -> Unit {
    /**
     * Every gate must pass: current binding, not reciting, canAnswer true, no save failure and no
     * pending submit for this exercise; only multiple choice may change while writes are in
     * flight.
     */
    override fun invoke() {
        if (SequentialPracticeV2Activity.QuestionHolder.currentBinding(
                activity,
                binding,
                holder,
                position,
                renderedRun
            ) &&
            !activity.recite &&
            SequentialPracticeV2Activity.QuestionHolder.canAnswer(activity, data, question) &&
            (
                displayedType == "MULTIPLE_CHOICE" ||
                    activity.writesInFlight == 0
                ) &&
            !activity.saveFailed &&
            !activity.pendingSubmits.contains(data.exerciseOpenId)
        ) {
            // A submitted answer is frozen, so the tap is dropped silently.
            if (activity.answers[data.exerciseOpenId]?.submitted == true) return
            // The third argument is true only for multiple choice and is passed on to
            // practiceSelectedAnswer with the current answer and tapped code.
            val next = practiceSelectedAnswer(
                current.toString(),
                code,
                displayedType == "MULTIPLE_CHOICE"
            )
            current.clear()
            current.append(next)
            // Repainting before the save completes shows the selection at once.
            paintChoices.element()
            activity.save(
                data,
                question,
                current.toString(),
                displayedType != "MULTIPLE_CHOICE",
                renderedRun.runId,
                QuestionHolderBindSaveCallback(holder, activity, binding, position, renderedRun)
            )
        }
    }
}
