/*
 * Wraps a delayed advance for one bound question: it moves the activity to the next question only
 * if QuestionHolder.currentBinding still matches the captured binding, holder, position and run.
 */
package me.obnonia.rk.practice

internal class QuestionHolderBindAdvance(
    private val activity: SequentialPracticeV2Activity,
    private val binding: Long,
    private val holder: SequentialPracticeV2Activity.QuestionHolder,
    private val position: Int,
    private val renderedRun: PracticeRun
) : () -> Unit {
    override fun invoke() {
        if (SequentialPracticeV2Activity.QuestionHolder.currentBinding(
                activity,
                binding,
                holder,
                position,
                renderedRun
            )
        ) activity.nextQuestion()
    }
}
