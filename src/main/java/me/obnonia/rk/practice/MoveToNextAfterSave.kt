/*
 * Moves the pager one page past the index captured when the save finished.
 */
package me.obnonia.rk.practice

internal class MoveToNextAfterSave(
    private val activity: SequentialPracticeV2Activity,
    private val savedIdentity: PracticeAdvanceIdentity,
) : () -> Unit {
    override fun invoke() { activity.moveTo(savedIdentity.index + 1) }
}
