/*
 * Shows the user's mock exam records, 10 per page. initData closes the screen unless
 * PracticePreferences.bindOwner succeeds. Otherwise it reads the subject id, wires
 * MockRecordAdapter to the shared mockRecord list and requests page 1. Refresh resets and reloads
 * page 1, load-more derives the next page from localPosition, and each successful reply appends to
 * mockRecord. onResume closes the screen once isCurrentOwner is false.
 */
package me.obnonia.rk.ui.activity.mine

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_mock_record.*

import me.obnonia.rk.R
import me.obnonia.rk.adapter.MockRecordAdapter
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.MockList
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.util.PracticePreferences

class MockRecordActivity : BaseActivity() {

    /**
     * Grows by 10 after every reply except an empty first page, even when fewer rows arrive.
     */
    internal var localPosition = 0
    /**
     * Shared with the adapter and only changed in place, so the adapter keeps seeing it.
     */
    internal val mockRecord: MutableList<MockList> = ArrayList()

    internal lateinit var adapter: MockRecordAdapter
    lateinit var viewModel: GlobalViewModel
    private var subjectOpenId = ""

    override fun initData() {
        if (!PracticePreferences.bindOwner(this)) {
            finish()
            return
        }
        viewModel = BaseApplication.getInstance().globalViewModel

        toolbar_title.text = "模考记录"

        if (viewModel.localSubject.value != null){
            // Read once here, so a later change of subject does not reach this screen's requests.
            subjectOpenId = viewModel.localSubject.value!!.subjectOpenId
        }

        val manager = LinearLayoutManager(this)

        adapter = MockRecordAdapter(this, mock_record_list, mockRecord,
            R.layout.item_mock_record)

        mock_record_list.layoutManager = manager
        mock_record_list.adapter = adapter

        getMockList(1, 10, subjectOpenId)


        viewModel.mockRecord.observe(this) {

        }


        mock_record_refresh.setOnLoadMoreListener {

            // Worked example: after two loaded pages localPosition is 20, so 20 / 10 + 1 requests
            // page 3.
            getMockList((localPosition / 10) + 1, 10, subjectOpenId)
        }

        mock_record_refresh.setOnRefreshListener {
            // The counter and list are reset before the request so that the reply lands as page 1
            // in an empty list.
            localPosition = 0
            mockRecord.clear()
            adapter.notifyDataSetChanged()
            getMockList(1, 10, subjectOpenId)
        }

        toolbar_subtitle_img.setOnClickListener { finish() }

    }

    override fun onDestroy() {

        super.onDestroy()
    }

    private fun getMockList(pageNumber: Int, pageSize: Int, subjectOpenId: String) {

        addSubscription(apiStores().getMockList(pageNumber, pageSize, subjectOpenId),
            object : ApiCallback<HttpResponse<*>>(this@MockRecordActivity) {
                override fun onSuccess(model: String) {
                    // The anonymous TypeToken subclass keeps the generic List<MockList> type so
                    // that Gson builds MockList elements.
                    val listType = object : TypeToken<List<MockList>>() {

                    }.type

                    val list = Gson().fromJson<List<MockList>>(model, listType)

                    // 加载完成
                    mock_record_refresh.finishLoadMore(1)
                    // Both indicators are stopped whichever gesture started the request.
                    mock_record_refresh.finishRefresh()

                    // Only an empty first page switches to the no-data view.
                    if (list.isEmpty() && localPosition == 0) {
                        mock_record_nodata.visibility = View.VISIBLE
                        mock_record_refresh.visibility = View.GONE
                    } else {
                        localPosition += 10
                        mockRecord.addAll(list)
                        adapter.notifyDataSetChanged()
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Checked on every return to the screen, so a change of owner while away closes it.
        if (!PracticePreferences.isCurrentOwner(this@MockRecordActivity)) {
            finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_mock_record
    }

    companion object instance {

        fun start(context: Context) {
            context.startActivity(Intent(context, MockRecordActivity::class.java))
        }
    }
}
