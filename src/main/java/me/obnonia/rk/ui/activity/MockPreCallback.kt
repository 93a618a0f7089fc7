/*
 * Fills the pre-exam screen from the mock details response and may jump straight into the exam.
 */
package me.obnonia.rk.ui.activity

import android.text.method.ScrollingMovementMethod
import android.widget.TextView

import com.google.gson.Gson

import me.obnonia.rk.R
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.bean.engbeans.MockPre
import me.obnonia.rk.util.StringUtils
import me.obnonia.rk.widget.AutoFitTextView

class MockPreCallback(private val activity: MockPreActivity) : ApiCallback<HttpResponse<*>>(activity) {

    override fun onSuccess(model: String) {

        val type = MockPreType().type
        val mockPre = Gson().fromJson<MockPre>(model, type)
        // A reset turns incompleteMock off before the mock is stored, so the view model and the
        // redirect check below both see a fresh mock.
        if(activity.isReset){
            mockPre.incompleteMock=false
        }
        activity.mockPre=mockPre
        activity.viewModel.setMockPre(mockPre)
        activity.findViewById<AutoFitTextView>(R.id.mockpre_name).text = mockPre.name


        // duration is divided by 60,000 to give minutes; 5,400,000 gives 90.
        activity.findViewById<TextView>(R.id.mockpre_kssj).text = "${mockPre.duration / 60000}分钟"
        activity.findViewById<TextView>(R.id.mockpre_sjzf).text = "${mockPre.score}分"
        activity.findViewById<TextView>(R.id.mockpre_tmsl).text = "${mockPre.num}道"

        if(StringUtils.isBlank(mockPre.explain)){
            activity.findViewById<TextView>(R.id.mockpre_explain).text ="无"
        }else{
            // The scrolling movement method lets a long explanation scroll inside its TextView.
            activity.findViewById<TextView>(R.id.mockpre_explain).movementMethod = ScrollingMovementMethod.getInstance()
            activity.findViewById<TextView>(R.id.mockpre_explain).text =mockPre.explain
        }

        // An unfinished mock is resumed directly in MockActivity, skipping the ad checks in
        // attemptStartMock, and this screen closes.
        if(mockPre.incompleteMock && !activity.isReset){
            MockActivity.instance.start(activity)
            activity.finish()
        }
    }
}
