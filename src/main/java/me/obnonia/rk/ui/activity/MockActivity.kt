/*
 * Runs a timed mock exam: it waits for the shared view model to publish the exam settings, fetches
 * the paper from the server, turns each question into an ExerciseDatabaseBean and a ViewPager2
 * page, and counts down through a Timer whose messages arrive on a main-thread handler. Answers
 * gather in the view model's answer list. Submitting, suspending or running out of time all go
 * through submitMock, which hands the result to MockResultActivity and clears the shared state.
 * The mockPre observer must fire first, because it creates the timer and starts getMock, and later
 * steps read mockPre, mock and timer. Dialogs cover the answer card, collecting, error feedback,
 * resuming and leaving, with an ad gate before a resume or reset.
 */
package me.obnonia.rk.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import me.obnonia.rk.R
import me.obnonia.rk.adapter.ExCardDialogAdapter
import me.obnonia.rk.adapter.ExerciseFragmentAdapter
import me.obnonia.rk.adapter.WrongBackAdapter
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.Answer
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseStatusBean
import me.obnonia.rk.bean.engbeans.ExerciseType
import me.obnonia.rk.bean.engbeans.Mock
import me.obnonia.rk.bean.engbeans.MockPre
import me.obnonia.rk.bean.engbeans.MockSubmit
import me.obnonia.rk.bean.engbeans.WrongFeedback
import me.obnonia.rk.bean.oldbeans.WrongBackBean
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.ui.fragment.FillTypeFragment
import me.obnonia.rk.ui.fragment.MockMultipleFragment
import me.obnonia.rk.ui.fragment.MockSingleFragment
import me.obnonia.rk.util.ADManager
import me.obnonia.rk.util.AdvertTimeManager
import me.obnonia.rk.util.DensityUtils
import me.obnonia.rk.util.DialogUtils
import me.obnonia.rk.util.EquityCardManager
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.SpStore
import me.obnonia.rk.util.StringUtils
import me.obnonia.rk.util.StudyStatisticsManager
import me.obnonia.rk.util.TimeUtils
import me.obnonia.rk.util.Timer
import me.obnonia.rk.util.ad.AdProvider

import org.litepal.LitePal

/**
 * Holds one exam session. Its state lives partly in these fields and partly in the
 * application-wide GlobalViewModel, so the view model is cleared when the session ends.
 */
class MockActivity : BaseActivity() {

    //绑定变量
    companion object instance{
        /**
         * Launches with no extras, so a screen started this way keeps layersOpenId as the empty
         * string.
         */
        fun start(context: Context){
            val intent = Intent(context, MockActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * Static handle to the running screen. initData writes it, setInstance can overwrite it,
         * and getInstance and getInstance_ both return it unchanged.
         */
        private var currentActivity: MockActivity? = null
        fun getInstance(): MockActivity? {
            return currentActivity
        }

        fun setInstance(activity: MockActivity?) {
            currentActivity = activity
        }

        fun getInstance_(): MockActivity? {
            return getInstance()
        }

        /**
         * Closes whichever screen is registered; does nothing while the handle is null.
         */
        fun finish(){
            getInstance()?.finish()
        }
    }

    //ViewModel 用于数据交接
    lateinit var viewModel: GlobalViewModel
    /**
     * Assigned by the mockPre observer before getMock runs, so page callbacks and
     * resetMockInternal can read its name and duration.
     */
    lateinit var mockPre: MockPre
    /**
     * Assigned by the mock observer; its mockOpenId identifies the paper in every submitMock call.
     */
    lateinit var mock: Mock
    /**
     * Created unstarted in the mockPre observer and replaced on resume or reset; only getMock's
     * success path starts it.
     */
    lateinit var timer: Timer

    /**
     * Stays empty when the view model holds no subject; sent as subjectOpenId by getMock.
     */
    var localSubjectOpenId: String = ""
    /**
     * Copied into every ExerciseDatabaseBean built by getMock; empty unless the launching intent
     * carried the extra.
     */
    var layersOpenId: String = ""
    /**
     * Replaced as a whole on each successful getMock; an item's index in it is meant to match its
     * page position.
     */
    var listOfExercise: MutableList<ExerciseDatabaseBean> = mutableListOf()
    /**
     * Loaded in initData and reloaded after every successful collect.
     */
    private var localCollection: List<ExerciseStatusBean>? = null
    /**
     * Mirrors the current pager page; onPageSelected and moveToNext keep it up to date.
     */
    var localPosition = 0
    /**
     * moveToNext advances only while this is true; lockViewPager2 sets it together with swipe
     * input.
     */
    private var isLock = true   //是否允许翻页

    //试卷辅助
    private var fragments: List<Fragment>? = null
    /**
     * Page the pager jumps to once a paper loads. On resume getMock sets it to the highest index
     * that already had a saved answer, and a reset puts it back to 0.
     */
    var lastPosition = 0
    /**
     * Last remaining time reported by the timer. It is sent as the remainder on submit and saved
     * to SpStore on suspend.
     */
    var restTime: Long = 0
    /**
     * Answer card dialog; setDialog builds and stores it, showDialog displays it.
     */
    lateinit var dialog: Dialog

    //倒计时 handler
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        // Each tick carries the remaining time in arg1. If another owner has taken over practice,
        // the tick stops the countdown and closes the screen instead of updating it.
        override fun handleMessage(msg: Message) {
            if (!PracticePreferences.isCurrentOwner(this@MockActivity)) {
                if (::timer.isInitialized) timer.stopTimer()
                finish()
                return
            }
            //返回当前剩余时间控制交卷
            restTime = msg.arg1.toLong()
            findViewById<TextView>(R.id.mock_resttime).text = TimeUtils.timeParse(msg.arg1.toLong())
            // Time is up: the countdown stops and the paper is submitted with whatever answers
            // exist at this moment.
            if (restTime <= 0) {
                timer.stopTimer()
                //多选、填空、单选是否作答都直接交卷
                submitMock(mock.mockOpenId,
                    viewModel.answerCollection.value!!,
                    restTime)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_mock
    }

    /**
     * Sets up the session in order: claims practice ownership, attaches the shared view model,
     * resets the answer list, reads the ids, then registers observers and click listeners. Loading
     * is driven by the mockPre observer rather than by a direct call here.
     */
    override fun initData() {
        // If ownership cannot be bound, the screen closes before anything is registered.
        if (!PracticePreferences.bindOwner(this)) {
            finish()
            return
        }

        currentActivity = this
        viewModel = BaseApplication.getInstance().globalViewModel
        viewModel.ensurePracticeOwner(PracticePreferences.ownerFor(this))
        localCollection = LitePal.findAll(ExerciseStatusBean::class.java)
        // The answer list must exist before getMock's resume path adds restored answers to it.
        viewModel.setAnswerCollection(mutableListOf())

        //获得 localSubjectOpenId 和 layersOpenId
        if (viewModel.localSubject.value != null) {
            localSubjectOpenId = viewModel.localSubject.value!!.subjectOpenId
        }
        if (intent.getStringExtra("layersOpenId") != null) {
            layersOpenId = intent.getStringExtra("layersOpenId")!!
        }

        // Ignores a value whose explain is "ini". A real value sets the full duration and builds a
        // fresh timer, then either asks whether to resume an unfinished paper or fetches a new
        // one.
        viewModel.mockPre.observe(this) { pre: MockPre ->
            if (PracticePreferences.isCurrentOwner(this) && pre.explain != "ini") {
                mockPre = pre
                restTime = pre.duration
                findViewById<TextView>(R.id.mock_resttime).text = TimeUtils.timeParse(pre.duration)
                timer = Timer(handler, restTime)
                if (pre.incompleteMock) showContinueDialog()
                else getMock(localSubjectOpenId)
            }
        }

        //试卷加载监听
        viewModel.mock.observe(this) { mock ->
            if (PracticePreferences.isCurrentOwner(this) && mock.mockOpenId != "ini") {
                this.mock = mock
                if (StringUtils.isBlank(this.mock.mock)) {
                    finish()
                    showToast("暂无题目")
                } else {
                    // normalFragments reads listOfExercise, which getMock fills before it calls
                    // setMock, so the pages match the paper just loaded.
                    fragments = normalFragments
                    setExDetail(fragments)
                    //如果有上次已经选项，跳转到对应选项
                    findViewById<ViewPager2>(R.id.ex_detail).setCurrentItem(lastPosition, true)
                }
            }
        }

        // On every page change this refreshes the collect icon and the progress header, and sets
        // the bottom button.
        findViewById<ViewPager2>(R.id.ex_detail).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            //页面切换
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                localPosition = position

                //更新收藏状态/做题进度
                if (listOfExercise.size > 0) {
                    if (listOfExercise[localPosition].isCollected) {
                        val drawable = resources.getDrawable(R.mipmap.icon_practise_collect_selected, null)
                        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        findViewById<TextView>(R.id.ex_collect).setCompoundDrawables(null, drawable, null, null)
                    } else {
                        val drawable = resources.getDrawable(R.mipmap.icon_practise_collect_normal, null)
                        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        findViewById<TextView>(R.id.ex_collect).setCompoundDrawables(null, drawable, null, null)
                    }
                    val total = listOfExercise.size
                    val now = localPosition + 1
                    findViewById<TextView>(R.id.process_title).text = mockPre.name
                    findViewById<TextView>(R.id.process_now).text = now.toString()
                    findViewById<TextView>(R.id.process_total).text = "/$total"
                    findViewById<LinearProgressIndicator>(R.id.progress_bar).progress = (now.toDouble() / total * 100).toInt()
                }

                // The button is reset to "next" on every page, so it only acts as the submit
                // button while the last page of mock.mock is selected.
                findViewById<TextView>(R.id.ex_next).setOnClickListener { moveToNext() }
                findViewById<TextView>(R.id.ex_next).text = "下一题"
                if (localPosition == mock.mock.size - 1) {
                    // On the last page the button opens MockSubmitCardActivity instead of
                    // advancing.
                    findViewById<TextView>(R.id.ex_next).setOnClickListener { MockSubmitCardActivity.instance.start(this@MockActivity) }
                    findViewById<TextView>(R.id.ex_next).text = "交卷"
                    showToast("已是最后一题")
                }
            }
        })

        //题卡
        findViewById<TextView>(R.id.ex_answersheet).setOnClickListener { view: View? ->
            if (listOfExercise.size > 0) {
                setDialog(listOfExercise)
                showDialog()
            }
        }

        //收藏
        findViewById<TextView>(R.id.ex_collect).setOnClickListener { view: View? ->
            if (listOfExercise.size > 0) {
                if (!listOfExercise[localPosition].isCollected) {
                    collect(true, listOfExercise[localPosition].layersOpenId ?: return@setOnClickListener,
                        listOfExercise[localPosition].exerciseOpenId)
                } else {
                    collect(false, listOfExercise[localPosition].layersOpenId ?: return@setOnClickListener,
                        listOfExercise[localPosition].exerciseOpenId)
                }
            }
        }

        //后退追问
        findViewById<ImageView>(R.id.ex_toolbar_back).setOnClickListener { showBackDialog() }

        //纠错反馈
        findViewById<TextView>(R.id.ex_ctfk).setOnClickListener {
            if (listOfExercise.size > 0) setWrongBackDialog(
                arrayOf("错别字", "解析不匹配", "答案错误", "其他"),
                arrayOf("试题答案", "试题内容", "试题解析", "其他")
            )
        }
    }

    /**
     * 底部按钮对话框（继续考试/退出）
     */
    private fun showContinueDialog() {
        val view = View.inflate(this, R.layout.dialog_mock_continue, null)
        val dialog = Dialog(this, R.style.NormalDialogStyle)
        //取消
        val textView_back = view.findViewById<TextView>(R.id.dialog_mock_exit_back)
        //继续
        val textView_continue = view.findViewById<TextView>(R.id.dialog_mock_exit_continue)

        //更换答题规则
        textView_back.setOnClickListener { v: View? ->
            MockPreActivity.instance.start(this@MockActivity, true)
            dialog.dismiss()
            finish()
        }
        //继续考试
        textView_continue.setOnClickListener { v: View? ->
            dialog.dismiss()
            // -1 means no remaining time was saved, so the full-duration timer from the mockPre
            // observer is kept.
            if (SpStore.getMockRestTime(this@MockActivity).getLong("restTime", -1) != -1L) {
                timer = Timer(handler, SpStore.getMockRestTime(this@MockActivity).getLong("restTime", -1))
            }
            attemptContinueMock()
        }

        //点击外部无反应
        dialog.setCancelable(false)
        //加载布局文件
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * 底部按钮对话框（看广告，重新考试，暂离试卷，取消，立即交卷）
     */
    private fun showBackDialog() {
        val view = View.inflate(this, R.layout.dialog_mock_exit, null)
        val dialog = Dialog(this, R.style.NormalDialogStyle)
        val watchAd = view.findViewById<TextView>(R.id.dialog_mock_exit_watch_ad)
        //重新考试
        val reset = view.findViewById<TextView>(R.id.dialog_mock_exit_reset)
        //暂离试卷
        val back = view.findViewById<TextView>(R.id.dialog_mock_exit_back)
        //取消
        val continue_ = view.findViewById<TextView>(R.id.dialog_mock_exit_continue)
        //立即交卷
        val submit = view.findViewById<TextView>(R.id.dialog_mock_straight_submit)

        watchAd.setOnClickListener { v: View? ->
            dialog.dismiss()
            ADManager.showWatchAdForRenewal(this@MockActivity, null, object :
                AdProvider.WatchAdResult {
                override fun onRewarded() {
                    if (!isFinishing) suspendAndExit()
                }
                override fun onRewardFailed(reason: String) {
                    if (!isFinishing) suspendAndExit()
                }
            })
        }

        reset.setOnClickListener { v: View? ->
            dialog.dismiss()
            attemptResetMock()
        }

        // If the answer list is null, neither branch runs and the menu just closes. Before a paper
        // has loaded, the screen simply closes.
        back.setOnClickListener { v: View? ->
            if (viewModel.answerCollection.value != null) {
                if (::mock.isInitialized) {
                    timer.stopTimer()
                    // The saved time is what showContinueDialog later reads to rebuild the timer
                    // on resume.
                    SpStore.getMockRestTime(this@MockActivity).put("restTime", restTime)
                    // Suspending uses the same request as submitting, with type SUSPEND.
                    submitMock(mock.mockOpenId, viewModel.answerCollection.value!!, restTime, "SUSPEND")
                } else {
                    finish()
                }
            }
            dialog.dismiss()
        }

        continue_.setOnClickListener { v: View? ->
            dialog.dismiss()
        }

        // Same as suspending but with the default SUBMIT type, which ends the paper.
        submit.setOnClickListener { v: View? ->
            dialog.dismiss()
            if (viewModel.answerCollection.value != null) {
                if (::mock.isInitialized) {
                    timer.stopTimer()
                    SpStore.getMockRestTime(this@MockActivity).put("restTime", restTime)
                    submitMock(mock.mockOpenId, viewModel.answerCollection.value!!, restTime)
                } else {
                    finish()
                }
            }
        }

        //加载布局文件
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * 获取试卷
     *
     * @param subjectOpenId
     */
    private fun getMock(subjectOpenId: String, type: String = "NEW_MOCK") {
        val map: MutableMap<String, Any> = HashMap()
        map["type"] = type  //NEW_MOCK,PREVIOUS_INCOMPLETE_MOCK
        map["subjectOpenId"] = subjectOpenId

        addSubscription(apiStores().getMock(map), object : ApiCallback<HttpResponse<*>?>(this) {
            override fun onSuccess(model: String) {
                val bean_mock = Gson().fromJson<Mock>(model, object : TypeToken<Mock?>() {}.type)
                val list_exercise: MutableList<ExerciseDatabaseBean> = ArrayList()
                var index = 0
                for (exercise in bean_mock.mock) {
                    // Keeps this question's number, because index is post-incremented inside the
                    // constructor call below.
                    val tempIndex = index
                    val pageData = ExerciseDatabaseBean(
                        subjectOpenId, layersOpenId, exercise.openId, exercise.type, exercise.typeDisplay, exercise.question,
                        exercise.optionA, exercise.optionB, exercise.optionC, exercise.optionD, exercise.optionE,
                        exercise.submitAnswer, exercise.analysis, index++, exercise.collect.toBoolean(), optionF = exercise.optionF
                    )
                    list_exercise.add(pageData)

                    //暂存
                    if (type == "PREVIOUS_INCOMPLETE_MOCK" && !StringUtils.isBlank(exercise.submitAnswer)) {
                        // Single and multiple choice answers go to one preference file and fill-in
                        // answers to another, both keyed by subject. clearTemData and
                        // resetMockInternal wipe them.
                        val mockRememberedSp = SharedPreferencesUtils.practice(this@MockActivity,PracticePreferences.subjectFor(this@MockActivity) + "MockExerciseRemembered")
                        val mockFillRememberedSp = SharedPreferencesUtils.practice(this@MockActivity, PracticePreferences.subjectFor(this@MockActivity) + "MockExerciseRemembered_Fill")
                        when (pageData.preformType) {
                            ExerciseDatabaseBean.ExercisePreformType.SINGLE -> mockRememberedSp.put(exercise.openId, exercise.submitAnswer)
                            ExerciseDatabaseBean.ExercisePreformType.MULTIPLE -> mockRememberedSp.put(exercise.openId, exercise.submitAnswer)
                            ExerciseDatabaseBean.ExercisePreformType.FILL -> mockFillRememberedSp.put(exercise.openId, exercise.submitAnswer)
                            else -> {}
                        }

                        // If the view model's answer list is null, the restored answer is skipped
                        // silently.
                        viewModel.answerCollection.value?.add(Answer(exercise.openId, exercise.submitAnswer))

                        lastPosition = tempIndex
                    }
                }
                listOfExercise = list_exercise
                viewModel.setMock(bean_mock)
                // The countdown only starts once the paper is on screen; a paper without questions
                // has already finished the screen.
                if (!isFinishing) timer.startTimer()
            }
        })
    }

    /**
     * 收藏
     *
     * @param operateType true 收藏，false 取消收藏
     */
    private fun collect(operateType: Boolean, layersOpenId: String, openId: String) {
        val map: MutableMap<String, Any> = HashMap()
        map["operateType"] = operateType.toString()
        map["layersOpenId"] = layersOpenId
        map["openId"] = openId
        map["disciplineOpenId"] = PracticePreferences.subjectFor(this)
        map["subjectOpenId"] = PracticePreferences.majorFor(this)
        addSubscription(apiStores().collect(map), object : ApiCallback<HttpResponse<*>?>(this) {
            override fun onSuccess(model: String) {
                if (operateType) {
                    showToast("已收藏")
                    // The icon follows only while the collected question is still on screen.
                    if (listOfExercise[localPosition].exerciseOpenId == openId) {
                        val drawable = resources.getDrawable(R.mipmap.icon_practise_collect_selected, null)
                        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        findViewById<TextView>(R.id.ex_collect).setCompoundDrawables(null, drawable, null, null)
                    }
                    // Updates the first bean with this openId, wherever it sits in the paper.
                    listOfExercise.first { it.exerciseOpenId == openId }.isCollected = true
                } else {
                    showToast("取消收藏")
                    // The icon follows only while the collected question is still on screen.
                    if (listOfExercise[localPosition].exerciseOpenId == openId) {
                        val drawable = resources.getDrawable(R.mipmap.icon_practise_collect_normal, null)
                        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        findViewById<TextView>(R.id.ex_collect).setCompoundDrawables(null, drawable, null, null)
                    }
                    listOfExercise.first { it.exerciseOpenId == openId }.isCollected = false
                }

                //更新本地收藏
                val owner = PracticePreferences.ownerFor(this@MockActivity)
                // Updates the row matching this question and owner, or inserts one if none exists.
                ExerciseStatusBean().apply { userOpenId = owner; isCollected = operateType; exerciseOpenId = openId }
                    .saveOrUpdate("exerciseOpenId = ? and userOpenId = ?", openId, owner)
                localCollection = LitePal.findAll(ExerciseStatusBean::class.java)
            }

        })
    }

    /**
     * 交卷
     */
    private fun submitMock(openId: String, submitAnswer: List<Answer>, remainder: Long, type: String = "SUBMIT") {
        val map = hashMapOf<String, Any>()
        map["openId"] = openId
        map["type"] = type
        map["submitAnswer"] = submitAnswer
        // The remaining time is sent as a string, not a number.
        map["remainder"] = remainder.toString()

        addSubscription(apiStores().submitMock(map), object : ApiCallback<HttpResponse<*>?>(this) {
            override fun onSuccess(model: String) {
                //交卷结果
                val bean = Gson().fromJson<MockSubmit>(model, object : TypeToken<MockSubmit?>() {}.type)
                if (bean != null) {
                    bean.openId = openId
                    viewModel.setMockSubmit(bean)
                    MockResultActivity.instance.start(this@MockActivity)
                }
                // Runs after the result has been published, so the MockSubmit set above is not
                // among the values clearTemData clears.
                clearTemData()
                finish()
            }
        })
    }

    /**
     * 题卡
     *
     * @param exercises
     */
    fun setDialog(exercises: List<ExerciseDatabaseBean>) {
        val dialog = Dialog(this@MockActivity, R.style.CardDialogStyle)
        val view = View.inflate(this@MockActivity, R.layout.dialog_mock_card, null)

        val imageView = view.findViewById<ImageView>(R.id.close_dialog)
        val mRecyclerView = view.findViewById<RecyclerView>(R.id.ex_card_rv)

        var test_type = exercises[0].typeExplain
        var type = exercises[0].type

        val list: MutableList<MutableList<ExerciseDatabaseBean>> = mutableListOf()
        var smallList: MutableList<ExerciseDatabaseBean> = mutableListOf()
        for (exerciseDatabaseBean in exercises) {
            if (type == exerciseDatabaseBean.type) {
                smallList.add(exerciseDatabaseBean)
            } else {
                // The merged section keeps its first type and typeExplain, so later English items
                // keep joining the same section.
                if (test_type == "COMPREHENSIVE_KNOWLEDGE" && exerciseDatabaseBean.typeExplain == "ENGLISH_COMPREHENSIVE_KNOWLEDGE") {
                    smallList.add(exerciseDatabaseBean)
                } else {
                    type = exerciseDatabaseBean.type
                    test_type = exerciseDatabaseBean.typeExplain
                    list.add(smallList)
                    smallList = mutableListOf()
                    smallList.add(exerciseDatabaseBean)
                }
            }
        }
        // Adds the final section, which the loop itself never closes.
        list.add(smallList)

        val list_new: MutableList<ExerciseDatabaseBean> = mutableListOf()
        val headerPosition: MutableList<Int> = mutableListOf()
        // Example: types A, A, B, B, B give list_new [headerA, A, A, headerB, B, B, B], with
        // headers at positions 0 and 3.
        for (exerciseDatabaseBeans in list) {
            val type_header = exerciseDatabaseBeans[0].type
            val typeExplain_header = exerciseDatabaseBeans[0].typeExplain

            // A header is a placeholder bean with empty ids, index -1, and the section's type and
            // typeExplain.
            val headTemp = ExerciseDatabaseBean(
                "", "", "", type_header,
                typeExplain_header, "", "", "", "", "",
                "", "", "", -1
            )
            var header_name = ExerciseType.NONE
            // The header text is the name of the ExerciseType whose typeId matches typeExplain; if
            // none matches, it stays NONE's name.
            for (exerciseType in ExerciseType.values()) {
                if (exerciseType.typeId == headTemp.typeExplain) header_name = exerciseType
            }
            headTemp.question = header_name.typeName
            list_new.add(headTemp)
            headerPosition.add(list_new.indexOf(headTemp))
            list_new.addAll(exerciseDatabaseBeans)
        }

        //header 占6个位置
        val gridLayoutManager = GridLayoutManager(this@MockActivity, 6)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Header positions take all 6 spans, so each header fills its own row; questions
                // take one cell each.
                return if (headerPosition.contains(position)) 6 else 1
            }
        }
        // The adapter is given the pager and this dialog along with the flattened list of headers
        // and questions.
        mRecyclerView.adapter = ExCardDialogAdapter(
            this@MockActivity,
            mRecyclerView, list_new, R.layout.item_card,
            findViewById(R.id.ex_detail), dialog, 0, true
        )
        mRecyclerView.layoutManager = gridLayoutManager



        //点关闭按钮取消
        imageView.setOnClickListener { v: View? -> dialog.dismiss() }

        //填充对话框的布局
        dialog.setContentView(view)

        //点击外部无效
        dialog.setCanceledOnTouchOutside(false)

        //获取对话框所在的窗体
        val dialogWindow = dialog.window
        //获取屏幕宽、高用
        val metrics = DisplayMetrics()
        // The dialog spans the full screen width, is 480dp tall, and sits at the bottom.
        windowManager.defaultDisplay.getMetrics(metrics)
        //获取对话框当前的参数值
        val lp = dialogWindow!!.attributes

        //宽度
        lp.width = metrics.widthPixels

        //高度
        lp.height = DensityUtils.dip2px(this@MockActivity, 480f)
        lp.gravity = Gravity.BOTTOM //显示的位置
        dialogWindow.attributes = lp
        // Kept in the field so that showDialog can display it.
        this.dialog = dialog
    }

    fun showDialog() {
        // Skipped while the screen is finishing.
        if (!isFinishing) dialog.show()
    }

    /**
     * Error-feedback dialog with two single-choice grids of 3 columns. content_one and content_two
     * hold the chosen labels. select_one and select_two hold text typed into the matching "other"
     * field. The submit button looks enabled only once both labels are chosen.
     */
    private fun setWrongBackDialog(first: Array<String>, second: Array<String>) {
        val dialog = Dialog(this@MockActivity, R.style.NormalDialogStyle)
        val view = View.inflate(this@MockActivity, R.layout.dialog_wrong_back, null)

        //dialog关闭按钮
        val iv = view.findViewById<ImageView>(R.id.iv_finish)
        //申请按钮
        val applyButton = view.findViewById<TextView>(R.id.tv_btn)
        //第一个RecyclerView
        val rvFirst = view.findViewById<RecyclerView>(R.id.rv_first)
        //第二个RecyclerView
        val rvSecond = view.findViewById<RecyclerView>(R.id.rv_second)

        //输入框内容
        val otherInput = view.findViewById<EditText>(R.id.other_input)
        //输入框内容
        val otherInput1 = view.findViewById<EditText>(R.id.other_input1)

        var content_one: String? = ""
        var select_one: String? = ""
        var content_two: String? = ""
        var select_two: String? = ""

        val dataFirst: MutableList<WrongBackBean> = ArrayList()
        val dataSecond: MutableList<WrongBackBean> = ArrayList()
        for (str in first) {
            val bean = WrongBackBean()
            bean.title = str
            bean.isSelect = false
            dataFirst.add(bean)
        }
        for (str in second) {
            val bean = WrongBackBean()
            bean.title = str
            bean.isSelect = false
            dataSecond.add(bean)
        }
        rvFirst.layoutManager = GridLayoutManager(this@MockActivity, 3, RecyclerView.VERTICAL, false)
        val wrongAdapterFirst: WrongBackAdapter = WrongBackAdapter(
            rvFirst, dataFirst, R.layout.item_wrong_back
        )
        rvFirst.adapter = wrongAdapterFirst
        rvSecond.layoutManager = GridLayoutManager(this@MockActivity, 3, RecyclerView.VERTICAL, false)
        val wrongAdapterSecond: WrongBackAdapter = WrongBackAdapter(
            rvSecond, dataSecond, R.layout.item_wrong_back
        )
        rvSecond.adapter = wrongAdapterSecond

        wrongAdapterFirst.setOnItemClickListener { view1, position ->
            //当前点击对象单选，当点击item选中时其他未被选中item改为未选中，同时点击已经选中有item时需要反选
            for (i in 0 until dataFirst.size) {
                if (i == position) {
                    dataFirst[i].isSelect = !dataFirst[position].isSelect
                } else {
                    dataFirst[i].isSelect = false
                }
            }
            // Only a selected last item shows the text field; tapping any other item hides it.
            if (position == dataFirst.size - 1) {
                //当点击最后一个item时，显示输入框，常见错别字等item显示本身文字
                if (dataFirst[position].isSelect) {
                    otherInput.visibility = View.VISIBLE
                }
            } else {
                otherInput.visibility = View.GONE
            }
            wrongAdapterFirst.notifyDataSetChanged()
            // Every tap clears select_one; the text watcher fills it again on the next edit of the
            // field.
            if (dataFirst[position].isSelect) {
                content_one = dataFirst[position].title
                select_one = ""
            } else {
                content_one = ""
                select_one = ""
            }
            if (position == dataFirst.size - 1) {
                if (dataFirst[position].isSelect) {
                    select_one = ""
                }
            }
            //需要检查状态是否为选中
            if (StringUtils.isBlank(content_one) || StringUtils.isBlank(content_two)) {
                applyButton.setBackgroundResource(R.drawable.btn_change_unclick)
            } else {
                applyButton.setBackgroundResource(R.drawable.btn_change_click)
            }
        }
        // Same single-choice rules as the first grid, applied to the range options and the second
        // text field.
        wrongAdapterSecond.setOnItemClickListener { view12, position ->
            //当前点击对象单选，当点击item选中时其他未被选中item改为未选中，同时点击已经选中有item时需要反选
            for (i in 0 until dataSecond.size) {
                if (i == position) {
                    dataSecond[i].isSelect = !dataSecond[position].isSelect
                } else {
                    dataSecond[i].isSelect = false
                }
            }
            if (position == dataSecond.size - 1) {
                //当点击最后一个item时，显示输入框，常见错别字等item显示本身文字
                if (dataSecond[position].isSelect) {
                    otherInput1.visibility = View.VISIBLE
                }
            } else {
                otherInput1.visibility = View.GONE
            }
            wrongAdapterSecond.notifyDataSetChanged()
            if (dataSecond[position].isSelect) {
                content_two = dataSecond[position].title
                select_two = ""
            } else {
                select_two = ""
                content_two = ""
            }
            if (position == dataSecond.size - 1) {
                if (dataSecond[position].isSelect) {
                    select_two = ""
                }
            }
            //需要检查状态是否为选中
            if (StringUtils.isBlank(content_one) || StringUtils.isBlank(content_two)) {
                applyButton.setBackgroundResource(R.drawable.btn_change_unclick)
            } else {
                applyButton.setBackgroundResource(R.drawable.btn_change_click)
            }
        }

        //限制输入框字数
        val buffer = StringBuilder()
        val buffer1 = StringBuilder()
        otherInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Keeps at most 50 characters and moves the cursor back by the number removed, never
            // below 0. Example: a paste makes 60 characters with the cursor at 60, so 10 are
            // deleted and the cursor lands at 50. With the cursor at 5 it would be -5, so it is
            // set to 0.
            override fun afterTextChanged(s: Editable) {
                //最大输入字数
                val maxInputLength = 50

                //最后要显示的内容
                buffer.setLength(0)

                //字符串当前长度
                val length = s.length
                // At exactly 50 characters nothing is deleted and the cursor stays where it is.
                if (length >= maxInputLength) {

                    //光标位置
                    val selection = Selection.getSelectionEnd(s)
                    //超过限制字数。。截取前N位
                    s.delete(maxInputLength, length)
                    val newLength = s.length
                    //初始时长度-新字符串长度
                    val deleteLength = length - newLength
                    val newSelection = selection - deleteLength
                    if (newSelection > 0) {
                        Selection.setSelection(s, newSelection)
                    } else {
                        Selection.setSelection(s, 0)
                    }
                }
                buffer.append(s)

                //已更新的内容
                select_one = buffer.toString()
            }
        })

        otherInput1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Same 50-character cap for the range field; its text ends up in select_two.
            override fun afterTextChanged(s: Editable) {
                //最大输入字数
                val maxInputLength = 50

                //最后要显示的内容
                buffer1.setLength(0)

                //字符串当前长度
                val length = s.length
                if (length >= maxInputLength) {

                    //光标位置
                    val selection = Selection.getSelectionEnd(s)
                    //超过限制字数。。截取前N位
                    s.delete(maxInputLength, length)
                    val newLength = s.length
                    //初始时长度-新字符串长度
                    val deleteLength = length - newLength
                    val newSelection = selection - deleteLength
                    if (newSelection > 0) {
                        Selection.setSelection(s, newSelection)
                    } else {
                        Selection.setSelection(s, 0)
                    }
                }
                buffer1.append(s)

                //已更新的内容
                select_two = buffer1.toString()
            }
        })

        //点关闭按钮取消
        iv.setOnClickListener { v: View? -> dialog.dismiss() }
        // Sends the feedback for the page shown when the button is pressed, then closes the
        // dialog.
        applyButton.setOnClickListener { v: View? ->
            // Greyed out until a type and a range are both chosen.
            if (StringUtils.isBlank(content_one) || StringUtils.isBlank(content_two)) return@setOnClickListener
            wrongFeedback(
                content_one,
                select_one,
                content_two,
                select_two
            )
            dialog.dismiss()
        }

        //填充对话框的布局
        dialog.setContentView(view)

        //点击外部无效
        dialog.setCanceledOnTouchOutside(false)

        //获取对话框所在的窗体
        val dialogWindow = dialog.window

        //获取屏幕宽
        val display = windowManager.defaultDisplay

        //获取对话框当前的参数值
        val layoutParams = dialogWindow!!.attributes

        //宽度
        layoutParams.width = display.width

        //高度
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Full screen width, height wrapped to content, anchored at the bottom; shown only if the
        // screen is not finishing.
        layoutParams.gravity = Gravity.BOTTOM //显示的位置

        dialogWindow.attributes = layoutParams
        if (!isFinishing) {
            dialog.show()
        }
    }

    /**
     * 反馈
     *
     * @param one_content 纠错反馈类型
     * @param one_select
     * @param two_content 纠错反馈范围
     * @param two_select
     */
    private fun wrongFeedback(
        one_content: String?, one_select: String?, two_content: String?, two_select: String
        ?
    ) {
        val map: MutableMap<String, Any> = HashMap()
        // The question is the one shown on the current page, not necessarily the one shown when
        // the dialog opened.
        map["openId"] = listOfExercise[localPosition].exerciseOpenId

        var feedback: WrongFeedback? = null
        when (one_content) {
            "错别字" -> feedback = WrongFeedback.MISPRINT
            "解析不匹配" -> feedback = WrongFeedback.PARSE_MISMATCH
            "答案错误" -> feedback = WrongFeedback.WRONG_ANSWER
            "其他" -> feedback = WrongFeedback.OTHER_TYPE
            else -> feedback = WrongFeedback.OTHER_TYPE
        }
        map["feedbackType"] = feedback!!
        map["feedbackTypeContent"] = one_select!!

        var feedback2: WrongFeedback? = null
        when (two_content) {
            "试题内容" -> feedback2 = WrongFeedback.EXERCISE_CONTENT
            "试题解析" -> feedback2 = WrongFeedback.EXERCISE_ANALYSIS
            "试题答案" -> feedback2 = WrongFeedback.EXERCISE_ANSWER
            "其他" -> feedback2 = WrongFeedback.OTHER_RANGE
            else -> feedback2 = WrongFeedback.OTHER_RANGE
        }
        map["feedbackRange"] = feedback2!!
        map["feedbackRangeContent"] = two_select!!

        map["subjectOpenId"] = PracticePreferences.majorFor(this)
        map["disciplineOpenId"] = PracticePreferences.subjectFor(this)

        addSubscription(apiStores().wrongFeedBack(map), object : ApiCallback<HttpResponse<*>?>(this) {
            override fun onSuccess(model: String) {
                showToast("已收到您的反馈")
            }
        })
    }

    /**
     * 下一题
     */
    fun moveToNext() {
        if (localPosition+1 >= listOfExercise.size) {
            Toast.makeText(this, "已是最后一题", Toast.LENGTH_SHORT).show()
        } else {
            if (isLock) findViewById<ViewPager2>(R.id.ex_detail).setCurrentItem(++localPosition, true)
        }
    }

    /**
     * 锁定viewpager
     *
     * @param lock
     */
    fun lockViewPager2(lock: Boolean) {
        findViewById<ViewPager2>(R.id.ex_detail).isUserInputEnabled = lock
        isLock = lock
    }

    /**
     * 正常加载页面
     */
    val normalFragments: List<Fragment>?
        get() {
            val fragments: MutableList<Fragment> = ArrayList()
            if (listOfExercise.size > 0) {
                for (exerciseDatabaseBean in listOfExercise) {
                    when (exerciseDatabaseBean.preformType) {
                        ExerciseDatabaseBean.ExercisePreformType.SINGLE -> fragments.add(
                            MockSingleFragment(exerciseDatabaseBean, this)
                        )
                        ExerciseDatabaseBean.ExercisePreformType.MULTIPLE -> fragments.add(
                            MockMultipleFragment(exerciseDatabaseBean, this)
                        )
                        ExerciseDatabaseBean.ExercisePreformType.FILL -> fragments.add(FillTypeFragment(exerciseDatabaseBean, false, true))
                        else -> {}
                    }
                }
            } else {
                return null
            }
            return fragments
        }

    /**
     * A null list leaves the current adapter in place.
     */
    fun setExDetail(fragments: List<Fragment>?) {
        if (fragments != null) {
            //设置适配器
            val adapter = ExerciseFragmentAdapter(this@MockActivity, fragments)
            findViewById<ViewPager2>(R.id.ex_detail).adapter = adapter
        }
    }

    /**
     * 暂离后或交卷后清除数据
     */
    fun clearTemData() {
        if (!PracticePreferences.canContinue(this, isFinishing)) return
        viewModel.clearMock()
        viewModel.clearMockPre()
        viewModel.clearAnswerCollection()

        SharedPreferencesUtils.practice(
            this,
            PracticePreferences.subjectFor(this) + "MockExerciseRemembered"
        ).clear()
        SharedPreferencesUtils.practice(
            this,
            PracticePreferences.subjectFor(this) + "MockExerciseRemembered_Fill"
        ).clear()
    }

    /**
     * Resets at once during ad-free time, with an equity card, or on the first open of the day.
     * Otherwise it offers an ad. A reward, or a failure that was not the user dismissing the ad,
     * resets the paper. Dismissing the ad or declining the offer closes the screen.
     */
    private fun attemptResetMock() {
        if (AdvertTimeManager.isNoAdvertTime() || EquityCardManager.isOpenEquityCard() || AdvertTimeManager.isTodayFirstOpenMockPre()) {
            resetMockInternal()
        } else {
            DialogUtils.showViewAdDialog(
                this@MockActivity,
                {
                    ADManager.showWatchAd(
                        this@MockActivity,
                        null,
                        object : AdProvider.WatchAdResult {
                            override fun onRewarded() {
                                if (!isFinishing) resetMockInternal()
                            }
                            override fun onRewardFailed(reason: String) {
                                if (ADManager.isUserDismiss(reason)) {
                                    if (!isFinishing) finish()
                                } else {
                                    if (!isFinishing) resetMockInternal()
                                }
                            }
                        })
                },
                {
                    if (!isFinishing) finish()
                })
        }
    }

    /**
     * Same gate as attemptResetMock, but a pass resumes the unfinished paper instead of starting a
     * new one.
     */
    private fun attemptContinueMock() {
        if (AdvertTimeManager.isNoAdvertTime() || EquityCardManager.isOpenEquityCard() || AdvertTimeManager.isTodayFirstOpenMockPre()) {
            continueMockInternal()
        } else {
            DialogUtils.showViewAdDialog(
                this@MockActivity,
                {
                    ADManager.showWatchAd(
                        this@MockActivity,
                        null,
                        object : AdProvider.WatchAdResult {
                            override fun onRewarded() {
                                if (!isFinishing) {
                                    continueMockInternal()
                                }
                            }
                            override fun onRewardFailed(reason: String) {
                                if (ADManager.isUserDismiss(reason)) {
                                    if (!isFinishing) finish()
                                } else {
                                    if (!isFinishing) {
                                        continueMockInternal()
                                    }
                                }
                            }
                        })
                },
                {
                    if (!isFinishing) finish()
                })
        }
    }

    /**
     * Stops the old countdown so it no longer posts to the handler. The new paper starts from
     * question 0 with the full duration and none of the old paper's answers or selections.
     */
    fun resetMockInternal() {
        if (!PracticePreferences.canContinue(this, isFinishing)) return
        timer.stopTimer()
        timer = Timer(handler, mockPre.duration)
        lastPosition = 0
        viewModel.clearAnswerCollection()
        SharedPreferencesUtils.practice(this, PracticePreferences.subjectFor(this) + "MockExerciseRemembered").clear()
        SharedPreferencesUtils.practice(this, PracticePreferences.subjectFor(this) + "MockExerciseRemembered_Fill").clear()
        getMock(localSubjectOpenId)
    }

    /**
     * Does the same as the exit menu's suspend option: saves restTime and submits as SUSPEND, or
     * just closes if no paper or answer list exists.
     */
    fun suspendAndExit() {
        if (!PracticePreferences.canContinue(this, isFinishing)) return
        if (viewModel.answerCollection.value != null && ::mock.isInitialized) {
            timer.stopTimer()
            SpStore.getMockRestTime(this@MockActivity).put("restTime", restTime)
            submitMock(mock.mockOpenId, viewModel.answerCollection.value!!, restTime, "SUSPEND")
        } else {
            finish()
        }
    }

    /**
     * Fetches the unfinished paper, and getMock's resume path restores its saved answers and
     * position.
     */
    fun continueMockInternal() {
        if (!PracticePreferences.canContinue(this, isFinishing)) return
        getMock(localSubjectOpenId, "PREVIOUS_INCOMPLETE_MOCK")
    }

    /**
     * System back opens the exit menu instead of closing the screen.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A gone screen no longer counts down.
        if (::timer.isInitialized) timer.stopTimer()
    }

    /**
     * Refreshes the report settings on every return. If practice ownership changed while the
     * screen was away, it stops the countdown and closes.
     */
    override fun onResume() {
        super.onResume()
        StudyStatisticsManager.refreshReportConfig()
        if (!PracticePreferences.isCurrentOwner(this)) {
            if (::timer.isInitialized) timer.stopTimer()
            finish()
        }
    }
}
