/*
 * Handles the response to a request for an equity card purchase link. The fragment's progress
 * dialog is shown when the request starts, and hidden on success, error, business error and
 * finish. A successful body is parsed as EquityCardUrl, and a non-empty url opens WebActivity from
 * the fragment's activity.
 */
package me.obnonia.rk.ui.fragment

import androidx.fragment.app.FragmentActivity
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.bean.engbeans.EquityCardUrl
import me.obnonia.rk.bean.oldbeans.ErrorBean
import me.obnonia.rk.ui.activity.WebActivity
import me.obnonia.rk.util.GsonUtils

internal class BuyEquityCardCallback(
    private val fragment: HomeNewFragment,
    activity: FragmentActivity
) : ApiCallback<HttpResponse<*>>(activity) {
    override fun onStart() {
        super.onStart()
        fragment.showProgressDialog()
    }

    override fun onFinish() {
        super.onFinish()
        fragment.hideProgressDialog()
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        fragment.hideProgressDialog()
    }

    override fun onBusinessError(code: String?, metadata: ErrorBean?, errorMsg: String?) {
        super.onBusinessError(code, metadata, errorMsg)
        fragment.hideProgressDialog()
    }

    override fun onSuccess(model: String) {
        fragment.hideProgressDialog()
        val res = GsonUtils.fromJson(model, EquityCardUrl::class.java)
        // With an empty url nothing opens; the only visible effect is the hidden dialog.
        if (res.url.isNotEmpty()) {
            WebActivity.start(fragment.activity, res.url)
        }
    }
}
