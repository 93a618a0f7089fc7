/*
 * Shows the result of a submitted mock exam, read from the app-wide GlobalViewModel that the
 * answer card fills in before it starts this screen. The observer skips values flagged ini. A
 * passing result and a failing result get different backgrounds and headings, but the same four
 * numbers. Only a failing result fetches a promo banner from the server. The banner's visibility
 * depends on its isShowStatus flag, and both its display and a tap on it send analytics events.
 * The review button reads the mock id and name from the MockActivity instance, which must still be
 * alive.
 */
package me.obnonia.rk.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import me.obnonia.rk.R
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.oldbeans.BannerNormalBean
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.util.DataPointUtils
import me.obnonia.rk.util.GlideUtils
import me.obnonia.rk.util.StringUtils

class MockResultActivity : BaseActivity() {

    /**
     * Taken from the application rather than created here, so it is the same instance that
     * MockSubmitCardActivity writes the result into.
     */
    lateinit var viewModel: GlobalViewModel
    /**
     * Assigned only in getBannerShow's success callback, which runs only for a failing result.
     */
    lateinit var resultBanner : BannerNormalBean

    override fun getLayoutId(): Int {
        return R.layout.activity_mock_result
    }

    override fun initData() {
        viewModel = BaseApplication.getInstance().globalViewModel

        viewModel.mockSubmit.observe(this) {
            // Results with ini set are ignored, so nothing is drawn until a real submission result
            // arrives.
            if (!it.ini){
                if (it.pass){
                    findViewById<ImageView>(R.id.mock_result_bg).setBackgroundResource(R.mipmap.bg_transcript_qualified_normal)
                    findViewById<TextView>(R.id.mock_result_title1).text = "恭喜"
                    findViewById<TextView>(R.id.mock_result_title2).text = "成绩合格"

                    findViewById<TextView>(R.id.mock_result_score).text = it.gotScore.toString()
                    findViewById<TextView>(R.id.mock_result_totalscore).text = it.totalScore.toString()
                    findViewById<TextView>(R.id.mock_result_totalcount).text = it.totalNum.toString()
                    findViewById<TextView>(R.id.mock_result_rightcount).text = it.passNum.toString()
                }else{
                    findViewById<ImageView>(R.id.mock_result_bg).setBackgroundResource(R.mipmap.bg_transcript_unqualified_normal)
                    findViewById<TextView>(R.id.mock_result_title1).text = "很遗憾"
                    findViewById<TextView>(R.id.mock_result_title2).text = "成绩不合格"

                    findViewById<TextView>(R.id.mock_result_score).text = it.gotScore.toString()
                    findViewById<TextView>(R.id.mock_result_totalscore).text = it.totalScore.toString()
                    findViewById<TextView>(R.id.mock_result_totalcount).text = it.totalNum.toString()
                    findViewById<TextView>(R.id.mock_result_rightcount).text = it.passNum.toString()

                    // Only the failing branch requests the banner, which is why the analytics
                    // page_type in this screen is always the failing label.
                    getBannerShow()
                }
            }
        }

        findViewById<ImageView>(R.id.mock_result_back).setOnClickListener {
            finish()
        }

        // Retaking opens the pre-exam screen and closes this result screen.
        findViewById<TextView>(R.id.mock_result_again).setOnClickListener {
            MockPreActivity.start(this)
            finish()
        }

        // Review needs the still-running MockActivity for its mock open id and name; if
        // getInstance_ returns null, the tap does nothing.
        findViewById<TextView>(R.id.mock_result_check).setOnClickListener {
            val mockActivity = MockActivity.getInstance_()
            if (mockActivity != null){
                ExerciseActivity.start(this,"MOCK_REVIEW",mockActivity.mock.mockOpenId,true)
                // startActivity is asynchronous, so this title is set before ExerciseActivity is
                // actually created.
                ExerciseActivity.setProcessTitle(mockActivity.mockPre.name)
            }
        }


        findViewById<ImageView>(R.id.iv_banner_pic).setOnClickListener {
            // Both the banner and its link must be non-blank before routing and logging the click
            // event.
            if (!StringUtils.isBlank(resultBanner) && !StringUtils.isBlank(resultBanner.linkUrl)) {
                RouterActivity.start(this, resultBanner.linkUrl)
                val sensorsData = java.util.HashMap<String, Any>()
                sensorsData["\$title"] = "考试结果页面"
                sensorsData["page_type"] = "成绩不合格"
                sensorsData["subject"] = AppConfig.MAJOR_OPENID
                sensorsData["content"] = resultBanner.title
                sensorsData["\$element_content"] = resultBanner.title
                DataPointUtils.addSensorsButtonClick(sensorsData)
            }
        }
    }

    /**
     * Requests the exam result banner through addSubscription. The callback receives raw JSON,
     * which is parsed into BannerNormalBean. isShowStatus then decides between showing and loading
     * the image with a pageview event, or hiding the image view.
     */
    private fun getBannerShow(){
        addSubscription(apiStores().getExaminationResultBanner(),object : ApiCallback<HttpResponse<*>?>(this){
            override fun onSuccess(model: String) {
                resultBanner = Gson().fromJson(model,object : TypeToken<BannerNormalBean?>() {}.type)
                if (resultBanner.isShowStatus) {
                    findViewById<ImageView>(R.id.iv_banner_pic).visibility = View.VISIBLE
                    GlideUtils.loadImageSize(this@MockResultActivity,resultBanner.picUrl,findViewById(R.id.iv_banner_pic))
                    val sensorsData = java.util.HashMap<String, Any>()
                    sensorsData["\$title"] = "考试结果页面"
                    sensorsData["page_type"] = "成绩不合格"
                    sensorsData["subject"] = AppConfig.MAJOR_OPENID
                    sensorsData["content"] = resultBanner.title
                    DataPointUtils.addSensorsPageview(sensorsData)
                } else {
                    findViewById<ImageView>(R.id.iv_banner_pic).visibility = View.GONE
                }
            }
        })
    }

    /**
     * Starts the screen without extras, because all data comes through the shared view model.
     */
    companion object instance{
        fun start(context :Context){
            context.startActivity(Intent(context,MockResultActivity::class.java))
        }
    }
}
