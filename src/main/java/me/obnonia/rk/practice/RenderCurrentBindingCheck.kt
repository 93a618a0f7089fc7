/*
 * Boolean callback, handed to bindCollection by BindRenderAction, that re-runs bindCurrentBinding
 * with the values captured at render time.
 */
package me.obnonia.rk.practice

import me.obnonia.rk.practice.SequentialPracticeV2Activity.QuestionHolder

internal class RenderCurrentBindingCheck(
    private val activity: SequentialPracticeV2Activity, private val binding: Long,
    private val holder: QuestionHolder, private val position: Int, private val renderedRun: PracticeRun
) : () -> Boolean {
    override fun invoke() = QuestionHolder.bindCurrentBinding(activity, binding, holder, position, renderedRun)
}
