/*
 * Re-enables the collect button and shows a retry toast after a failed collection toggle.
 */
package me.obnonia.rk.practice

class CollectionToggleFailure(private val activity: SequentialPracticeV2Activity) : () -> Unit {
    override fun invoke() {
        activity.collectButton.isEnabled = true; activity.toast("收藏操作失败，请重试")
    }
}
