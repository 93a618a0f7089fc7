/*
 * Parses a successful response body as a JSON list of Discipline and hands it to the fragment's
 * view model.
 */
package me.obnonia.rk.ui.fragment

import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.bean.engbeans.Discipline

internal class DisciplineListCallback(
    private val fragment: HomeNewFragment,
    activity: FragmentActivity
) : ApiCallback<HttpResponse<*>>(activity) {
    override fun onSuccess(model: String) {
        // The anonymous TypeToken subclass keeps the full List<Discipline> type, so Gson builds
        // Discipline elements instead of untyped maps.
        val collectionType = object : TypeToken<List<Discipline>>() {}.type
        val disciplines:List<Discipline> = Gson().fromJson(model, collectionType)
        fragment.viewModel.setDisciplineList(disciplines)
    }
}
