/*
 * Shows a toast asking the user to retry after feedback fails to send.
 */
package me.obnonia.rk.practice

class FeedbackFailedToast(private val activity: SequentialPracticeV2Activity) : () -> Unit {
    override fun invoke() {
        activity.toast("反馈未发送，请重试")
    }
}
