/*
 * Wraps QuestionHolder.bindCurrentBinding as a Boolean function, so callers can later re-check the
 * holder against the binding, position and run captured here.
 */
package me.obnonia.rk.practice

import me.obnonia.rk.practice.SequentialPracticeV2Activity.QuestionHolder

internal class CurrentBindingCheck(
    private val activity: SequentialPracticeV2Activity, private val binding: Long,
    private val holder: QuestionHolder, private val position: Int, private val renderedRun: PracticeRun
) : () -> Boolean {
    override fun invoke() = QuestionHolder.bindCurrentBinding(activity, binding, holder, position, renderedRun)
}
