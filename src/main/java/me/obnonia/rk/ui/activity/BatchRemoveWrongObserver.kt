package me.obnonia.rk.ui.activity

import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse

/**
 * Only confirms with a toast. The response body is not read.
 */
class BatchRemoveWrongObserver(private val activity: ExerciseActivity) :
    ApiCallback<HttpResponse<*>?>(activity) {
    override fun onSuccess(model: String) {
        activity.showToast("错题已移除")
    }
}
