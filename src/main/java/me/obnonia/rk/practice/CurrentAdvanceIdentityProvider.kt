/*
 * Supplies a fresh current-page identity snapshot from the activity on each call.
 */
package me.obnonia.rk.practice

internal class CurrentAdvanceIdentityProvider(private val activity: SequentialPracticeV2Activity) : () -> PracticeAdvanceIdentity {
    override fun invoke(): PracticeAdvanceIdentity = activity.currentAdvanceIdentity()
}
