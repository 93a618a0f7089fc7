/*
 * Save completion callback that ignores the saved flag and, while the holder still has the same
 * binding, position and run, calls holder.refreshFeedback if it is set; otherwise it does nothing.
 */
package me.obnonia.rk.practice

internal class QuestionHolderBindSaveCallback(
    private val holder: SequentialPracticeV2Activity.QuestionHolder,
    private val activity: SequentialPracticeV2Activity,
    private val binding: Long,
    private val position: Int,
    private val renderedRun: PracticeRun
) : (Boolean) -> Unit {
    override fun invoke(saved: Boolean) {
        if (SequentialPracticeV2Activity.QuestionHolder.currentBinding(
                activity,
                binding,
                holder,
                position,
                renderedRun
            )
        ) holder.refreshFeedback?.invoke()
    }
}
