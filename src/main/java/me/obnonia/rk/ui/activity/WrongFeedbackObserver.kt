package me.obnonia.rk.ui.activity

import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse

/**
 * Only shows a toast. The response body is not read.
 */
class WrongFeedbackObserver(private val activity: ExerciseActivity) : ApiCallback<HttpResponse<*>?>(activity) {
    public override fun onSuccess(model: String) {
        activity.showToast("已收到您的反馈")
    }

}
