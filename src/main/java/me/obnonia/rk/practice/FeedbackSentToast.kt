/*
 * Shows a toast confirming feedback was received and ignores the response body.
 */
package me.obnonia.rk.practice

class FeedbackSentToast(private val activity: SequentialPracticeV2Activity) : (String) -> Unit {
    override fun invoke(response: String) {
        activity.toast("已收到您的反馈")
    }
}
