/*
 * Boolean callback that defers to QuestionHolder.resumeImagesVisible with the binding, holder, run
 * id and position captured at creation.
 */
package me.obnonia.rk.practice

import me.obnonia.rk.practice.SequentialPracticeV2Activity.QuestionHolder

internal class ResumeImagesVisibility(
    private val activity: SequentialPracticeV2Activity, private val binding: Long, private val holder: QuestionHolder,
    private val runId: String, private val position: Int
) : () -> Boolean {
    override fun invoke() = QuestionHolder.resumeImagesVisible(activity, binding, holder, runId, position)
}
