/*
 * Hot-news screen driven by two chained requests. Each change to the shared localDiscipline
 * fetches its information types, rebuilds the horizontal tab strip with the first type selected,
 * clears the list, and fetches that type's items. HotTabsAdapter receives this fragment, and
 * getListOfInformation is public. currentType lets the list drop replies for a type that is no
 * longer current. listOfInformation is the same instance CurationAdapter shows, so it is changed
 * in place and then signalled with notifyDataSetChanged.
 */
package me.obnonia.rk.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.obnonia.rk.R
import me.obnonia.rk.adapter.CurationAdapter
import me.obnonia.rk.adapter.HotTabsAdapter
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseFragment
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.Information
import me.obnonia.rk.bean.engbeans.InformationType
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.util.DensityUtils

/**
 * 热点资讯：当前学科的资讯类型做顶部tab，选中类型的资讯列表在下方。
 * As a main tab it has no back button; newStandalone() (HotPointActivity) shows one.
 */
class HotPointFragment : BaseFragment() {
    lateinit var viewModel: GlobalViewModel
    val map: HashMap<String, String> = hashMapOf("tab_bar" to "热点资讯")
    /**
     * Shared by reference with CurationAdapter, so it is never reassigned, only cleared and
     * refilled.
     */
    private val listOfInformation: MutableList<Information> = ArrayList()
    private lateinit var curationAdapter: CurationAdapter
    /**
     * Holds the type of the latest list request and stays empty until the first one.
     */
    private var currentType = ""

    override fun getLayoutId(): Int = R.layout.fragment_hot_point

    override fun initData() {
        viewModel = BaseApplication.getInstance().globalViewModel
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "热点资讯"
        requireView().findViewById<View>(R.id.toolbar_subtitle_img).apply {
            // With no arguments the comparison is null == true, which is false, so the back button
            // stays hidden.
            visibility = if (arguments?.getBoolean(ARG_STANDALONE) == true) View.VISIBLE else View.GONE
            setOnClickListener { activity?.finish() }
        }
        val list = requireView().findViewById<RecyclerView>(R.id.hot_point_list)
        list.layoutManager = LinearLayoutManager(activity)
        // The cast requires an AppCompatActivity host and throws ClassCastException under any
        // other activity.
        curationAdapter = CurationAdapter(requireActivity() as AppCompatActivity, list, listOfInformation, R.layout.item_curation, this)
        list.adapter = curationAdapter
        // The types follow the discipline chosen on the home tab.
        viewModel.localDiscipline.observe(viewLifecycleOwner) { getInformationType(it.disciplineOpenId) }
    }

    private fun getInformationType(disciplineOpenId: String) {
        addSubscription(apiStores().getInformationType(disciplineOpenId), object : ApiCallback<HttpResponse<*>>(activity) {
            override fun onSuccess(model: String) {
                // A null parse result becomes an empty list: no tab is selected, the list is
                // cleared, and no list request follows.
                val types: List<InformationType> = Gson().fromJson(model, object : TypeToken<List<InformationType>>() {}.type) ?: emptyList()
                // If the view is gone before the reply arrives, nothing is touched.
                val tabs = view?.findViewById<RecyclerView>(R.id.hot_point_tabs) ?: return
                // The first tab is marked selected to match the list loaded for it below.
                types.firstOrNull()?.isSelected = true
                tabs.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                tabs.adapter = HotTabsAdapter(tabs, types, R.layout.item_hot_tabs, this@HotPointFragment, 0, DensityUtils.dip2px(activity, 90f))
                // Clearing now keeps the previous discipline's items from showing while the new
                // list loads.
                listOfInformation.clear()
                curationAdapter.notifyDataSetChanged()
                types.firstOrNull()?.let { getListOfInformation(disciplineOpenId, it.type) }
            }
        })
    }

    /** Loads the list of one type; a reply for a type no longer selected is dropped. */
    fun getListOfInformation(disciplineOpenId: String, type: String) {
        // Set before the request. For example, if type A is requested and then type B, currentType
        // becomes B, and A's later reply fails the check and is dropped.
        currentType = type
        addSubscription(apiStores().getInformationList(disciplineOpenId, type), object : ApiCallback<HttpResponse<*>>(activity) {
            override fun onSuccess(model: String) {
                // Also skips the update when the fragment's view has been destroyed.
                if (type != currentType || view == null) return
                val list: List<Information>? = Gson().fromJson(model, object : TypeToken<List<Information>>() {}.type)
                listOfInformation.clear()
                // A null body leaves the list empty.
                list?.let { listOfInformation.addAll(it) }
                curationAdapter.notifyDataSetChanged()
            }
        })
    }

    companion object {
        private const val ARG_STANDALONE = "standalone"

        /**
         * Only this factory sets the flag that shows the back button.
         */
        fun newStandalone(): HotPointFragment = HotPointFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_STANDALONE, true) }
        }
    }
}
