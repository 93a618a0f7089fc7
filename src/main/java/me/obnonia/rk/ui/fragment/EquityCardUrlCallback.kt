/*
 * On a successful link lookup, hides the VIP tip image and asks the fragment for the equity card
 * status, passing whether the returned url is non-empty.
 */
package me.obnonia.rk.ui.fragment

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import me.obnonia.rk.R
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.bean.engbeans.EquityCardUrl
import me.obnonia.rk.util.GsonUtils

internal class EquityCardUrlCallback(
    private val fragment: HomeNewFragment,
    activity: FragmentActivity
) : ApiCallback<HttpResponse<*>>(activity) {
    override fun onSuccess(model: String) {
        val equityCardUrl = GsonUtils.fromJson(model, EquityCardUrl::class.java)
        fragment.view?.findViewById<ImageView>(R.id.iv_tip_vip)?.visibility = View.GONE
        // For example, an empty url passes false.
        fragment.requestEquityCardStatus(equityCardUrl.url.isNotEmpty())
    }
}
