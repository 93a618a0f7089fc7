/*
 * Parses the layer list returned for HistoryActivity and passes it to the view model's setHistory.
 */
package me.obnonia.rk.ui.activity

import com.google.gson.Gson

import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.bean.engbeans.Layer

class HistoryLayerCallback(private val activity: HistoryActivity) : ApiCallback<HttpResponse<*>>(activity) {

    override fun onSuccess(model: String) {

        // The TypeToken subclass keeps the List<Layer> element type that Gson needs at runtime.
        val listType = HistoryLayerListType().type
        val listOfHistory = Gson().fromJson<MutableList<Layer>>(model, listType)
        activity.viewModel.setHistory(listOfHistory)
    }
}
