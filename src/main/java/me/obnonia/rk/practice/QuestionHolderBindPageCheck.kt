/*
 * Reports true only while the activity is in the foreground, valid() holds, and the pager's
 * current item equals the captured position.
 */
package me.obnonia.rk.practice

internal class QuestionHolderBindPageCheck(
    private val activity: SequentialPracticeV2Activity,
    private val position: Int
) : () -> Boolean {
    override fun invoke(): Boolean {
        return activity.foreground && activity.valid() && activity.pager.currentItem == position
    }
}
