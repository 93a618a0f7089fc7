package me.obnonia.rk.practice

internal class ValidateAndEnsureBatch(private val activity: SequentialPracticeV2Activity, private val position: Int) : () -> Unit {
    override fun invoke() {
        // Validation is invalidated before ensureBatch is called for this position.
        activity.validation.invalidate()
        activity.ensureBatch(position)
    }
}
