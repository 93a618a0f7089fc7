/*
 * Lists the subjects already held in the shared GlobalViewModel, with the subject saved under
 * "localSubject" moved to the top. No request is made, and nothing is observed. The list is a
 * one-time snapshot taken in initData, and it stays empty if the view model has no subjects yet.
 * Before the adapter is built, the first entry of the reordered list is written back to the view
 * model as the local subject.
 */
package me.obnonia.rk.ui.activity

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_select_major.*
import me.obnonia.rk.R
import me.obnonia.rk.adapter.SelectSubjectAdapter
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.Subject
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.SpStore

class SelectSubjectActivity : BaseActivity() {
    lateinit var viewModel : GlobalViewModel
    lateinit var listOfMajor: List<Subject>
    private lateinit var sharedPreferencesUtils: SharedPreferencesUtils  //  存储选中的科目

    override fun getLayoutId(): Int {
        return R.layout.activity_select_major
    }

    override fun initData() {
        viewModel=BaseApplication.getInstance().globalViewModel
        findViewById<TextView>(R.id.toolbar_title).text="选择置顶科目"
        // The preferences file name joins AppConfig.SUBJECT_OPENID with the "selectSubject"
        // suffix.
        sharedPreferencesUtils = SharedPreferencesUtils(this, AppConfig.SUBJECT_OPENID + "selectSubject")
        val localSubject = SpStore.getLocalSubjectStore(this).getString("localSubject", "")
        val originList:MutableList<Subject> = mutableListOf()   //  已选中的类型置顶
        // Nothing is shown while the view model holds no subjects.
        if(!viewModel.listOfSubject.value.isNullOrEmpty()){
            // A match goes in at index 0 and the others keep their order, so [x, y, z] with y
            // saved becomes [y, x, z]; if several ids match, the later one ends up first.
            viewModel.listOfSubject.value!!.forEach {
                if(it.subjectOpenId==localSubject){
                    originList.add(0,it)
                }else{
                    originList.add(it)
                }
            }

            // The guard above makes originList non-empty. With no match, the first subject in the
            // original order becomes the local subject, so just opening this screen can change it.
            viewModel.setLocalSubject(originList[0])
            setList(originList)
        }
        findViewById<ImageView>(R.id.toolbar_subtitle_img).setOnClickListener{this.finish()}
    }

    /**
     * Replaces any existing layout manager and adapter on the list view.
     */
    fun setList(data: List<Subject>) {
        val layoutManager = LinearLayoutManager(this)
        val adapter = SelectSubjectAdapter(select_major, data, R.layout.item_select_major, this)
        select_major.layoutManager = layoutManager
        select_major.adapter = adapter
    }

    /**
     * Opens the screen with a bare Intent; the activity needs no extras.
     */
    companion object instance {
        fun start(context: Context) {
            context.startActivity(Intent(context, SelectSubjectActivity::class.java))
        }
    }

}
