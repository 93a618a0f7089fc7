/*
 * Click action that calls nextQuestion only if bindCurrentBinding still accepts the captured
 * binding, holder, position and run; otherwise it does nothing.
 */
package me.obnonia.rk.practice

import me.obnonia.rk.practice.SequentialPracticeV2Activity.QuestionHolder

internal class NextQuestionAction(
    private val activity: SequentialPracticeV2Activity, private val binding: Long, private val holder: QuestionHolder,
    private val position: Int, private val renderedRun: PracticeRun
) : () -> Unit {
    override fun invoke() { if (QuestionHolder.bindCurrentBinding(activity, binding, holder, position, renderedRun)) activity.nextQuestion() }
}
