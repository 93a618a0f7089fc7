/*
 * Pre-exam screen for a mock test. It first confirms through PracticePreferences that it owns the
 * practice session, then loads the mock's details for the current subject through MockPreCallback.
 * The start button decides whether an ad must be watched first. Every path that starts the mock
 * goes through startMockInternal, which opens MockActivity and closes this screen. An "isReset"
 * extra tells MockPreCallback not to resume an unfinished mock.
 */
package me.obnonia.rk.ui.activity

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView

import me.obnonia.rk.R
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.MockPre
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.util.ADManager
import me.obnonia.rk.util.AdvertTimeManager
import me.obnonia.rk.util.DataPointUtils
import me.obnonia.rk.util.DialogUtils
import me.obnonia.rk.util.EquityCardManager
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.StudyStatisticsManager

class MockPreActivity : BaseActivity() {
    lateinit var viewModel: GlobalViewModel
    lateinit var mockPre: MockPre
    /**
     * Read from the intent before the request is sent, because MockPreCallback checks it when the
     * reply arrives.
     */
    var isReset = false

    override fun getLayoutId(): Int = R.layout.activity_mock_pre

    override fun initData() {
        // When binding fails, the screen closes before viewModel is assigned.
        if (!PracticePreferences.bindOwner(this)) {
            finish()
            return
        }
        viewModel = BaseApplication.getInstance().globalViewModel
        viewModel.ensurePracticeOwner(PracticePreferences.ownerFor(this))
        isReset = intent.getBooleanExtra("isReset",false)
        // With no subject set, no request is made, so mockPre stays uninitialized and the start
        // button only shows a toast.
        viewModel.localSubject.value?.let { getMockPre(it.subjectOpenId) }

        findViewById<TextView>(R.id.mockpre_start).setOnClickListener {
            val properties = HashMap<String,String>()
            properties["\$title"] = "考前信息页面"
            properties["\$element_content"] = "开始考试"
            DataPointUtils.addSensorsButtonClick(properties)
            if(!::mockPre.isInitialized){
                showToast("无考试信息")
            }else{
                attemptStartMock()
            }
        }
        findViewById<ImageView>(R.id.mockpre_toolbar_back).setOnClickListener { finish() }
    }

    private fun attemptStartMock() {
        // Any of these three checks lets the mock start without an ad. Otherwise the dialog either
        // plays an ad, with MockPreWatchAdResult deciding the outcome, or closes the screen.
        if (AdvertTimeManager.isNoAdvertTime()) {
            startMockInternal()
        } else if (EquityCardManager.isOpenEquityCard()) {
            startMockInternal()
        } else if (AdvertTimeManager.isTodayFirstOpenMockPre()) {
            startMockInternal()
        } else {
            DialogUtils.showViewAdDialog(
                this,
                { ADManager.showWatchAd(this, null, MockPreWatchAdResult(this)) },
                { finish() }
            )
        }
    }

    /**
     * Internal so that MockPreWatchAdResult can call it. It does nothing when
     * PracticePreferences.canContinue refuses. Finishing afterwards means back from MockActivity
     * does not return here.
     */
    internal fun startMockInternal() {
        if (!PracticePreferences.canContinue(this, isFinishing)) return
        StudyStatisticsManager.uploadMockExercisesStatistics(viewModel)
        MockActivity.instance.start(this)
        finish()
    }

    private fun getMockPre(subjectOpenId: String) {
        val params = HashMap<String, String>()
        params["subjectOpenId"] = subjectOpenId
        addSubscription(apiStores().getMockPre(params), MockPreCallback(this))
    }

    override fun onResume() {
        super.onResume()
        // Closes the screen if it is no longer the current practice owner when it comes back to
        // the foreground.
        if (!PracticePreferences.isCurrentOwner(this)) finish()
    }

    companion object instance {
        fun start(context: Context) {
            context.startActivity(Intent(context, MockPreActivity::class.java))
        }

        fun start(context: Context, isReset: Boolean) {
            val intent = Intent(context, MockPreActivity::class.java)
            intent.putExtra("isReset",isReset)
            context.startActivity(intent)
        }
    }

}
