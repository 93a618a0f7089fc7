/*
 * Shows past exam papers for the current subject, grouped into tabs. For each subject that
 * localSubject emits, initData requests the "EXAM" layers. HistoryLayerCallback parses the reply
 * and passes it to viewModel.setHistory, and each emission of the view model's listOfHistory runs
 * setAllData. setAllData rebuilds hashMapOfData (tab name to layers) and listOfTabs, fills the
 * horizontal tab strip and shows the first tab's layers; tapping a tab later swaps in that tab's
 * layers.
 */
package me.obnonia.rk.ui.activity

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import me.obnonia.rk.R
import me.obnonia.rk.adapter.HistoryAdapter
import me.obnonia.rk.adapter.HistoryTabsAdapter
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.Layer
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.util.StringUtils
import me.obnonia.rk.util.SubjectPolicy

class HistoryActivity : BaseActivity() {
    lateinit var viewModel: GlobalViewModel
    /**
     * Tab names in display order, rebuilt from scratch on every setAllData call.
     */
    private var listOfTabs: MutableList<String> = ArrayList()
    /**
     * Maps each tab name to the layers shown under it; one layer can appear under several tabs.
     */
    private var hashMapOfData: HashMap<String, MutableList<Layer>> = HashMap()
    private lateinit var listOfHistory: MutableList<Layer>
    /**
     * Null until the first tab's list is shown, and the tab click handler ignores clicks while it
     * is null.
     */
    private var historyAdapter: HistoryAdapter? = null
    override fun initData() {
        viewModel = BaseApplication.getInstance().globalViewModel
        // The title uses the subject held when the screen opens; later subject changes reload the
        // data but do not update this text.
        this.findViewById<TextView>(R.id.toolbar_title).text= SubjectPolicy.paperTitle(viewModel.localSubject.value)
        viewModel.listOfHistory.observe(this, Observer {
            this.listOfHistory= it
            setAllData()
        })
        viewModel.localSubject.observe(this, Observer { getLayer(it.subjectOpenId, "EXAM") })
        this.findViewById<ImageView>(R.id.toolbar_subtitle_img).setOnClickListener { finish() }
    }


    override fun getLayoutId(): Int = R.layout.activity_history

    /**
     * For a subject SubjectPolicy.isPmp accepts, every layer goes under "综合". Otherwise a layer
     * goes under each entry of order that its layersName contains, so a name holding both "综合" and
     * "案例" lands in both tabs. Tabs follow order, not arrival order: layers naming only "论文" and
     * "案例" give tabs 案例 then 论文.
     */
    private fun setAllData(){
        listOfTabs= ArrayList()
        hashMapOfData= HashMap()
        val tabNames = LinkedHashSet<String>()
        val pmp = SubjectPolicy.isPmp(viewModel.localSubject.value)
        for (item in listOfHistory) {
            if (pmp) {
                setHashData("综合", item)
                tabNames.add("综合")
            } else {
                for (tabName in order) {
                    if (item.layersName.contains(tabName)) {
                        setHashData(tabName, item)
                        tabNames.add(tabName)
                    }
                }
            }
        }
        for (tabName in order) {
            if (tabNames.contains(tabName)) {
                listOfTabs.add(tabName)
            }
        }
        setTabsData(listOfTabs)
        // The tab strip is set even when nothing matched; in that case only a toast is shown and
        // the list below keeps its old content.
        if(StringUtils.isBlank(hashMapOfData)){
            showToast("暂无真题")
            return
        }
        // listOfTabs has an entry here because every map key was also added to tabNames.
        hashMapOfData[listOfTabs[0]]?.let { setHistoryData(it) }
    }




    /**
     * Appends the layer to the key's list, first creating the list when StringUtils.isBlank
     * reports it blank, so layers keep the order of listOfHistory.
     */
    private fun setHashData(key:String,value: Layer){
        if(StringUtils.isBlank(hashMapOfData[key])){
            hashMapOfData[key]= ArrayList()
            hashMapOfData[key]?.add(value)
        }else{
            hashMapOfData[key]?.add(value)
        }
    }
    /**
     * Builds a new adapter and layout manager on every call, so switching tabs replaces the whole
     * list.
     */
    private fun setHistoryData(listOfHistory: MutableList<Layer>) {
        val historyManager = LinearLayoutManager(this)
        historyAdapter = HistoryAdapter(
            this,
            this.findViewById(R.id.lnzt_listview),
            listOfHistory,
            R.layout.item_history
        )
        this.findViewById<RecyclerView>(R.id.lnzt_listview).layoutManager = historyManager
        this.findViewById<RecyclerView>(R.id.lnzt_listview).adapter = historyAdapter
    }

    private fun setTabsData(listOfTabs: List<String>) {
        // Each tab gets an equal share of the screen width; 1080 px over three tabs gives 360 px
        // each.
        val itemWidth = resources.displayMetrics.widthPixels.toDouble() / listOfTabs.size
        val historyManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val historyTabsAdapter = HistoryTabsAdapter(this.findViewById(R.id.history_tabs), listOfTabs, R.layout.item_history_tabs, itemWidth.toInt())
        historyTabsAdapter.setOnTabsClickListener { data, _ ->
            if (historyAdapter != null) {
                hashMapOfData[data]?.let { setHistoryData(it) }
            }
        }
        this.findViewById<RecyclerView>(R.id.history_tabs).layoutManager = historyManager
        this.findViewById<RecyclerView>(R.id.history_tabs).adapter = historyTabsAdapter
    }

    private fun getLayer(subjectOpenId: String, layersType: String) {
        addSubscription(apiStores().getLayer(subjectOpenId, layersType),HistoryLayerCallback(this))
    }

    private val order: List<String> = listOf("综合", "案例", "论文")

    companion object instance {

        fun start(context: Context) {
            context.startActivity(Intent(context, HistoryActivity::class.java))
        }
    }

}
