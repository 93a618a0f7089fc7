/*
 * Takes the knowledge layer list from a successful response, passes it to the fragment's view
 * model, then stops the swipe-refresh spinner. The result is dropped if the fragment is detached
 * or has no view. It is also dropped if AppConfig.MAJOR_OPENID no longer equals the subject id the
 * request used. Finally, it is dropped if the session's openId or generation differs from the
 * snapshot captured at request time.
 */
package me.obnonia.rk.ui.fragment

import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.obnonia.rk.R
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.baseapp.UserInfo
import me.obnonia.rk.bean.engbeans.Layer

internal class LayerCallback(
    private val screen: FragmentActivity,
    private val fragment: HomeNewFragment,
    private val subjectOpenId: String,
    private val session: UserInfo.SessionSnapshot,
    activity: FragmentActivity
) : ApiCallback<HttpResponse<*>>(activity) {

    override fun onSuccess(model: String) {
        // The current snapshot is read through screen, the activity passed separately from the one
        // given to the base class.
        val currentSession = UserInfo.getSessionSnapshot(screen)
        if (!fragment.isAdded || fragment.view == null || AppConfig.MAJOR_OPENID != subjectOpenId) {
            return
        }
        // Ignore the result if the user session changed since the request was made
        if (currentSession.openId != session.openId || currentSession.generation != session.generation) {
            return
        }
        val type = object : TypeToken<List<Layer>>() {}.type
        val list: List<Layer> = Gson().fromJson(model, type)
        // Each layer and its direct children copy layersName into originalName; deeper levels are
        // not visited.
        for (item in list) {
            item.originalName = item.layersName
            if (item.childLayers != null) {
                for (child in item.childLayers!!) {
                    child.originalName = child.layersName
                }
            }
        }
        fragment.viewModel.setKnowledge(list)
        fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
    }
}
