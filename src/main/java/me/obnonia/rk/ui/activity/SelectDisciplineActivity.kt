/*
 * Lists the disciplines and passes the adapter the position of the one whose id matches the value
 * saved under "localDiscipline". Unless the launching Intent sets "isHomepage", initData requests
 * the list, parses the JSON with Gson and hands it to the shared GlobalViewModel. Either way, the
 * screen is filled only from the observer on the view model's discipline LiveData. On each
 * emission, that observer finds the saved position again and rebuilds the adapter.
 */
package me.obnonia.rk.ui.activity

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_select_subject.*
import me.obnonia.rk.R
import me.obnonia.rk.adapter.SelectDisciplineAdapter
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.Discipline
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.util.SpStore

class SelectDisciplineActivity : BaseActivity() {
    lateinit var viewModel: GlobalViewModel
    lateinit var listOfDiscipline: List<Discipline>
    var localDisciplineIndex = -1 //  当前 本地存储的本地 的id
    /**
     * Comes from the "isHomepage" extra and is passed to the adapter; start() sets no extras, so
     * screens opened through it read false and fetch the list.
     */
    var isHomepage=false
    override fun getLayoutId(): Int {
        return R.layout.activity_select_subject
    }

    override fun initData() {
        viewModel = BaseApplication.getInstance().globalViewModel
        isHomepage=intent.getBooleanExtra("isHomepage",false)
        if(!isHomepage){ // 如果是从页面过来，不用 再刷新 一次数据
            getListOfDiscipline()
        }
        // LiveData gives an active observer its latest value, so a list already in the view model
        // is shown even when no request is made.
        viewModel.listOfDiscipline.observe(this){
            listOfDiscipline = it
            val localDiscipline = SpStore.getLastDiscipline(this).getString("localDiscipline", "")
            var localIndex = 0
            // Reset on every emission, so an index from an earlier list is not kept when the new
            // list has no match.
            localDisciplineIndex = -1
            // The scan does not stop at a match, so with duplicate ids the last one wins: ids [a,
            // b, a] with "a" saved give index 2.
            while (localIndex < listOfDiscipline.size) {
                if (listOfDiscipline[localIndex].disciplineOpenId == localDiscipline) {
                    localDisciplineIndex = localIndex
                }
                localIndex++
            }
            setListData(listOfDiscipline, localDisciplineIndex)
        }
        findViewById<ImageView>(R.id.toolbar_exiticon_img).setOnClickListener {
            this.finish()
        }
    }

    /**
     * Starts the screen with a bare Intent and no "isHomepage" extra.
     */
    companion object instance {
        fun start(context: Context) {
            context.startActivity(Intent(context, SelectDisciplineActivity::class.java))
        }
    }

    private fun getListOfDiscipline() {
        // onSuccess gets the response body as a JSON string; this method only feeds the view model
        // and leaves all drawing to the observer in initData.
        addSubscription(apiStores().disciplineList, object : ApiCallback<HttpResponse<*>>(this) {
            override fun onSuccess(model: String) {
                val gson = Gson()
                // The anonymous TypeToken subclass keeps the generic List<Discipline> type at
                // runtime, which erasure would otherwise hide from Gson.
                val type = object : TypeToken<List<Discipline>>() {}.type
                val list = gson.fromJson<List<Discipline>>(model, type)
                viewModel.setDisciplineList(list)
            }
        })
    }

    /**
     * Each call makes a new layout manager and adapter, replacing those from the previous
     * emission.
     */
    private fun setListData(data: List<Discipline>, index: Int = -1) {
        val layoutManager = LinearLayoutManager(this)
        val adapter = SelectDisciplineAdapter(select_subject, data, R.layout.item_select_subject, this, index, isHomepage)
        select_subject.layoutManager = layoutManager
        select_subject.adapter = adapter
    }
}
