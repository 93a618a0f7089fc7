/*
 * Stores a home banner response in the fragment's view model. The response is dropped unless the
 * fragment is attached with a view, its generation still equals homeContentGeneration, and its
 * discipline still equals AppConfig.SUBJECT_OPENID.
 */
package me.obnonia.rk.ui.fragment

import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.bean.oldbeans.BannerHomeBean

internal class HomeBannerCallback(
    private val fragment: HomeNewFragment,
    private val generation: Int,
    private val discipline: String,
    activity: FragmentActivity
) : ApiCallback<HttpResponse<*>>(activity) {

    override fun onSuccess(model: String?) {
        // Drop responses that belong to an outdated request or discipline
        if (!fragment.isAdded || fragment.view == null || generation != fragment.homeContentGeneration ||
            discipline != AppConfig.SUBJECT_OPENID ) {
            return
        }
        // Records which request generation's banner was last applied; the check above guarantees
        // it equals homeContentGeneration.
        fragment.homeBannerGeneration = generation
        val type = object : TypeToken<BannerHomeBean>() {}.type
        val homeContent:BannerHomeBean = Gson().fromJson(model, type)
        fragment.viewModel.setHomeBanner(homeContent)
    }
}
