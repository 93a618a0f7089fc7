package me.obnonia.rk.ui.fragment

import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.bean.engbeans.Banner

/**
 * Applies the banner list only while the request's generation and discipline still match the
 * fragment's current ones.
 */
internal class ListOfBannerCallback(
    private val fragment: HomeNewFragment,
    private val generation: Int,
    private val disciplineOpenId: String,
    activity: FragmentActivity
) : ApiCallback<HttpResponse<*>>(activity) {
    override fun onSuccess(model: String?) {
        // Drop responses that belong to an outdated request or discipline
        if (!fragment.isAdded || fragment.view == null || generation != fragment.homeContentGeneration ||
            AppConfig.SUBJECT_OPENID != disciplineOpenId
        ) {
            return
        }
        // Recorded only after the staleness check passes, so it names the discipline the list
        // belongs to.
        fragment.bannerDisciplineId = disciplineOpenId
        val collectionType = object : TypeToken<List<Banner>>() {}.type
        // A null or empty body parses to null and counts as no banners.
        val homeContent:List<Banner> = Gson().fromJson(model, collectionType) ?: emptyList()
        fragment.viewModel.setListOfBanner(homeContent)
    }
}
