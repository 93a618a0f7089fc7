/*
 * Applies the equity card status from a successful response. An open card is saved through
 * EquityCardManager and the VIP tip image is hidden. A closed card is deleted; when
 * shouldShowEquityCardPrice is true, the tip is shown and the fragment gets the one-time price
 * offer.
 */
package me.obnonia.rk.ui.fragment

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import me.obnonia.rk.R
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.bean.engbeans.EquityCardStatus
import me.obnonia.rk.util.EquityCardManager
import me.obnonia.rk.util.GsonUtils

internal class EquityCardStatusCallback(
    private val fragment: HomeNewFragment,
    private val shouldShowEquityCardPrice: Boolean,
    activity: FragmentActivity
) : ApiCallback<HttpResponse<*>>(activity) {

    override fun onSuccess(model: String) {
        val status = GsonUtils.fromJson(model, EquityCardStatus::class.java)
        if (!status.open) {
            EquityCardManager.deleteUserOpenEquityCard()
            // Without a fragment view, the null-checked calls skip the tip, but the price offer
            // below still runs.
            fragment.view?.findViewById<ImageView>(R.id.iv_tip_vip)
                ?.visibility = if (shouldShowEquityCardPrice) View.VISIBLE else View.GONE
            if (shouldShowEquityCardPrice) {
                fragment.showOnceEquityCard(status.price)
            }
        } else {
            EquityCardManager.saveUserOpenEquityCard()
            fragment.view?.findViewById<ImageView>(R.id.iv_tip_vip)?.visibility = View.GONE
        }
    }
}
