/*
 * Shows a paged set of practice questions and routes entry by the "from" extra. The local entrance
 * and knowledge chapters with a chapter id go to PracticeV2Entry; every other case runs
 * initLegacyData. initLegacyData observes the shared GlobalViewModel's exercise list and builds
 * two parallel fragment lists, one for answering and one for reciting. It binds one of them to a
 * ViewPager2 and builds the answer-card dialog from the same list. Page changes refresh the
 * collect icon and the progress header, and request question bodies in blocks of ten. Resume
 * positions, stored answers and done counts live in SharedPreferences stores keyed by
 * layersOpenId, and onDestroy writes the last answered index back for the next resume prompt.
 */
package me.obnonia.rk.ui.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlin.math.max

import me.obnonia.rk.R
import me.obnonia.rk.adapter.ExCardDialogAdapter
import me.obnonia.rk.adapter.ExerciseFragmentAdapter
import me.obnonia.rk.adapter.WrongBackAdapter
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.baseapp.UserInfo
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean.ExercisePreformType.FILL
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean.ExercisePreformType.MULTIPLE
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean.ExercisePreformType.SINGLE
import me.obnonia.rk.bean.engbeans.ExerciseStatusBean
import me.obnonia.rk.bean.engbeans.ExerciseType
import me.obnonia.rk.bean.engbeans.WrongFeedback
import me.obnonia.rk.bean.oldbeans.WrongBackBean
import me.obnonia.rk.practice.PracticeV2Entry
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.ui.fragment.FillTypeFragment
import me.obnonia.rk.ui.fragment.MultipleFragment
import me.obnonia.rk.ui.fragment.SingleTypeFragment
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
import me.obnonia.rk.util.SubjectPolicy

import org.litepal.LitePal

/**
 * Holds the question list, both fragment lists and the current page index; the click handlers, the
 * page callback and the network helpers below all read and write these fields in place.
 */
class ExerciseActivity : BaseActivity() {
    /**
     * Assigned only in initLegacyData, so it stays uninitialized when initData hands off to
     * PracticeV2Entry and returns; onDestroy checks isInitialized for that reason.
     */
    lateinit var viewModel: GlobalViewModel
    /**
     * The answer-card dialog, replaced by each setDialog call; the answer-sheet click checks
     * isInitialized because the first list delivery has not built it yet.
     */
    lateinit var dialog: Dialog
    /**
     * Every ExerciseStatusBean row stored by LitePal, for all users; onPageSelected filters by
     * exerciseOpenId and userOpenId.
     */
    lateinit var localCollection: List<ExerciseStatusBean>
    /**
     * Time of the last answer-sheet tap. It is updated on every tap, including ignored ones, so
     * tapping steadily faster than minClickInterval keeps the sheet closed.
     */
    private var lastClickTime: Long = 0
    private lateinit var sharedPreferencesUtil: SharedPreferencesUtils
    private lateinit var sharedPreferencesUtil_collect: SharedPreferencesUtils
    /**
     * Index of the page shown in the pager; collect, error feedback and moveToNext all act on
     * listOfExercise at this index.
     */
    var localPosition = 0
    /**
     * Answer-mode pages, built from listOfExercise together with reciteFragments so both lists
     * describe the same items in the same order.
     */
    var fragments: List<Fragment>?=null
    private var isRecite = false
    @JvmField var reciteFragments: List<Fragment>?=null
    var localSubjectOpenId = ""
    /**
     * Replaced by each delivery from the view model; each item's sort is rewritten to its index in
     * this list.
     */
    var listOfExercise = mutableListOf<ExerciseDatabaseBean>()
    var layersOpenId:String = ""
    private var mockOpenId:String = ""
    /**
     * Count of questions in listOfExercise that have an answer stored for the current
     * layersOpenId, recomputed in addExerceseDone.
     */
    var numOfDone = 0
    /**
     * Entrance key read from the intent; it selects the title, request entrance, resume rules and
     * exit behaviour.
     */
    var from = AppConfig.LOCAL
    /**
     * True allows swiping and lets moveToNext advance; lockViewPager2 keeps the pager's input flag
     * and this value equal.
     */
    private var isLock =true
    /**
     * Set when the user chooses to restart, so the next list delivery jumps to page 0 instead of
     * asking again whether to continue.
     */
    private var isReset=false
    private var isEmptyExercise= false
    /**
     * Questions answered correctly in this session, created on first use and kept free of
     * duplicate exerciseOpenIds; deleteWrong sends their ids for removal.
     */
    private var listOfRightExercise:MutableList<ExerciseDatabaseBean>? = null
    private var isShowJlAd =false
    /**
     * Minimum gap in milliseconds between answer-sheet taps that open the sheet; a tap 1000 ms or
     * less after the previous one is ignored.
     */
    private val minClickInterval:Long=1000
    /**
     * Limits the entry interstitial check to one run per activity instance.
     */
    private var interstitialEnterShown = false
    /**
     * processTitleText sits in the companion, so it is shared by every instance and should be set
     * through setProcessTitle before start; onPageSelected copies it into the header.
     */
    companion object instance {
        var processTitleText = ""

        fun setProcessTitle(title: String) {
            processTitleText = title
        }

        fun start(context: Context) {
            context.startActivity(Intent(context, ExerciseActivity::class.java))
        }

        fun start(context: Context, from: String) {
            val intent = Intent(context, ExerciseActivity::class.java)
            intent.putExtra("from", from)
            context.startActivity(intent)
        }


        fun start(context: Context, from: String, layersOpenId: String) {
            val intent = Intent(context, ExerciseActivity::class.java)
            intent.putExtra("from", from)
            intent.putExtra("layersOpenId", layersOpenId)
            context.startActivity(intent)
        }

        /**
         * isMock is not written to the intent and only selects this overload; the mockOpenId extra
         * is what initLegacyData reads for the mock review request.
         */
        fun start(context: Context, from: String, mockOpenId: String,isMock:Boolean) {
            val intent = Intent(context, ExerciseActivity::class.java)
            intent.putExtra("from", from)
            intent.putExtra("mockOpenId", mockOpenId)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_exercise
    }

    /**
     * Binding the practice owner comes first; if it fails the activity closes before any view
     * model or preference state is touched.
     */
    override fun initData() {
        if (!PracticePreferences.bindOwner(this)) {
            finish()
            return
        }
        // A missing or blank extra falls back to AppConfig.LOCAL, so the local entrance is the
        // default route.
        from = intent.getStringExtra("from")
            ?.takeIf { it.isNotBlank() }
            ?: AppConfig.LOCAL
        if (from == AppConfig.LOCAL) {
            // The local entrance returns here without running initLegacyData, which leaves
            // viewModel and the preference stores uninitialized for the rest of the activity's
            // life.
            PracticeV2Entry.enter(
                this,
                PracticePreferences.majorFor(this),
                PracticePreferences.subjectFor(this),
            )
            return
        }
        if (from == AppConfig.KNOWLEDGE_ENTER) {
            val chapterId = intent.getStringExtra("layersOpenId").orEmpty()
            if (chapterId.isNotBlank()) {
                // initLegacyData is passed to PracticeV2Entry.chapter as its callback rather than
                // run here; a blank chapter id falls through to the direct call below.
                PracticeV2Entry.chapter(
                    this,
                    PracticePreferences.majorFor(this),
                    PracticePreferences.subjectFor(this),
                    chapterId,
                ) {
                    initLegacyData()
                }
                return
            }
        }
        initLegacyData()
    }

    /**
     * Loads state, registers the list observer and all click handlers, and only then sends the
     * entrance request in the when at the end, so the first delivery always finds the observer and
     * handlers in place.
     */
    private fun initLegacyData() {
        viewModel = BaseApplication.getInstance().getGlobalViewModel()
        viewModel.ensurePracticeOwner(PracticePreferences.ownerFor(this))
        sharedPreferencesUtil = SpStore.getLastExerciseOpenId(this)
        sharedPreferencesUtil_collect = SharedPreferencesUtils.practice(this, "CollectedExercise")
        // Loads the whole table without a user filter; the owner comparison happens per page in
        // onPageSelected.
        localCollection = LitePal.findAll(ExerciseStatusBean::class.java)
        if (viewModel.getLocalSubject().value != null) {
            localSubjectOpenId = viewModel.getLocalSubject().value!!.subjectOpenId
        }

        if (!StringUtils.isBlank(intent.getStringExtra("layersOpenId"))) {
            layersOpenId = intent.getStringExtra("layersOpenId")!!
        }

        if (!StringUtils.isBlank(intent.getStringExtra("mockOpenId"))) {
            mockOpenId = intent.getStringExtra("mockOpenId")!!
        }
        // Each delivery from the view model rebuilds the fragment lists, the pager adapter and the
        // answer card, then decides which page to show.
        viewModel.getExercisePageData().observe(this) { exercises ->
            if (!PracticePreferences.isCurrentOwner(this)) {
                return@observe
            }
            // An empty list shows a toast and closes the activity; only the local branch also
            // hides the progress dialog before finishing.
            if(exercises.size<=0){
                if(from!= AppConfig.LOCAL){
                    showToast("暂无题目")
                    finish()
                }else{
                    hideProgressDialog()
                    showToast("暂无题目")
                    finish()
                }
                return@observe
            }
            // A single item whose analysis is "ini" is treated as a placeholder and ignored, and
            // the pager keeps whatever it already shows.
            if(exercises.size==1&&exercises[0].analysis=="ini") {
                return@observe
            }
            // Mock review hides the mode switch and skips the progress-dialog hiding, the
            // interstitial and any resume prompt; setDialog still hides the progress dialog at its
            // end.
            if (from == "MOCK_REVIEW"){
                findViewById<TextView>(R.id.ex_cutover).visibility= View.INVISIBLE
                findViewById<TextView>(R.id.ex_total_title).text="模拟考卷"
                listOfExercise=exercises
                for (i in listOfExercise.indices)
                {
                    listOfExercise[i].sort=i
                }

                fragments = getNormalFragments()
                reciteFragments = getReciteFragments()

                setExDetail(fragments)
                setDialog(exercises)
            }else {

                listOfExercise=exercises

                for (i in listOfExercise.indices)
                {
                    listOfExercise[i].sort=i
                }

                fragments = getNormalFragments()
                reciteFragments = getReciteFragments()

                setExDetail(fragments)
                setDialog(exercises)
                hideProgressDialog()
                // Posting to the pager delays the interstitial check until the newly bound adapter
                // has been handled on the main thread.
                findViewById<ViewPager2>(R.id.ex_detail).post {
                    maybeShowInterstitialOnEnter()
                }
                // The local resume key stores an exerciseOpenId, not an index. The loop keeps the
                // last matching index, and an id no longer in the list still prompts, offering
                // question 1.
                if (from == AppConfig.LOCAL && !isReset) {
                    var lastIndex =
                        sharedPreferencesUtil.getString("localPosition", "")
                    if (!StringUtils.isBlank(lastIndex)) {
                        var position = 0
                        for ((i, v) in listOfExercise.withIndex()) {
                            if (v.exerciseOpenId == lastIndex) {
                                position = i
                            }
                        }
                        showIsContinueDialog(position)
                    }
                } else if((from==AppConfig.KNOWLEDGE_ENTER||from==AppConfig.EXAM_ENTER)) {
                    if(isReset){
                        findViewById<ViewPager2>(R.id.ex_detail).setCurrentItem(0,false)
                    }else if (sharedPreferencesUtil.getInt(layersOpenId, -1)!=-1) {
                        showIsContinueDialog(
                            sharedPreferencesUtil.getInt(
                                layersOpenId,
                                0
                            )
                        )
                    }
                } else {
                    // Every other entrance starts at the first question with no prompt.
                    findViewById<ViewPager2>(R.id.ex_detail).setCurrentItem(0,false)
                }

            }
        }




        // The toolbar back button takes the same path as the system back key, so leaving the
        // wrong-question book can offer removal of questions answered right.
        findViewById<LinearLayout>(R.id.ex_toolbar_back).setOnClickListener {
            deleteWrong()
        }
        findViewById<TextView>(R.id.ex_next).setOnClickListener {
            moveToNext()
        }
        // The label shows the mode to switch to. Rebinding the adapter puts the pager back at page
        // 0, so the saved localPosition is restored right after.
        findViewById<TextView>(R.id.ex_cutover).setOnClickListener {
            if(findViewById<TextView>(R.id.ex_cutover).text=="刷题模式"){
                isRecite=false
                setExDetail(fragments)
                findViewById<TextView>(R.id.ex_cutover).text="背题模式"
                findViewById<ViewPager2>(R.id.ex_detail).setCurrentItem(localPosition,false)
            }else if(findViewById<TextView>(R.id.ex_cutover).text=="背题模式"){
                isRecite=true
                setExDetail(reciteFragments)
                findViewById<TextView>(R.id.ex_cutover).text="刷题模式"
                findViewById<ViewPager2>(R.id.ex_detail).setCurrentItem(localPosition,false)
            }
        }


        // 注册页面变化事件监听器
        findViewById<ViewPager2>(R.id.ex_detail).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            // Runs on every page change, including those made by setCurrentItem; it keeps
            // localPosition, the collect icon, block loading and the progress header in step with
            // the shown page.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                localPosition=position
                if (listOfExercise.size>0){
                    // First the icon follows the question bean's own isCollected flag.
                    if (listOfExercise[localPosition].isCollected)
                    {
                        var drawable =resources.getDrawable(R.mipmap.icon_practise_collect_selected,null)
                        drawable.setBounds(0,0,drawable.minimumWidth,drawable.minimumHeight)
                        findViewById<TextView>(R.id.ex_collect).setCompoundDrawables(null,drawable,null,null)
                    }else{
                        var drawable2 = resources.getDrawable(R.mipmap.icon_practise_collect_normal,null)
                        drawable2.setBounds(0,0,drawable2.minimumWidth,drawable2.minimumHeight)
                        findViewById<TextView>(R.id.ex_collect).setCompoundDrawables(null,drawable2,null,null)
                    }

                    // For the local entrance the LitePal rows override that flag. Each row resets
                    // the icon to normal, and a row matching this question and owner sets it to
                    // selected if collected, then stops the loop. With an empty table the bean's
                    // flag stands; with rows but no match the icon ends normal.
                    if (this@ExerciseActivity::localCollection.isInitialized&&from==AppConfig.LOCAL){
                        for (i in localCollection)
                        {
                            var drawable2 = resources.getDrawable(R.mipmap.icon_practise_collect_normal,null)
                            drawable2.setBounds(0,0,drawable2.minimumWidth,drawable2.minimumHeight)
                            findViewById<TextView>(R.id.ex_collect).setCompoundDrawables(null,drawable2,null,null)

                            var userOpenId = PracticePreferences.ownerFor(this@ExerciseActivity)
                            if (listOfExercise[localPosition].exerciseOpenId == i.exerciseOpenId&&userOpenId == i.userOpenId)
                            {

                                if (i.isCollected)
                                {
                                    var drawable =resources.getDrawable(R.mipmap.icon_practise_collect_selected,null)
                                    drawable.setBounds(0,0,drawable.minimumWidth,drawable.minimumHeight)
                                    findViewById<TextView>(R.id.ex_collect).setCompoundDrawables(null,drawable,null,null)
                                }
                                break
                            }
                        }
                    }


                    // Exercise content is fetched in blocks of ten. The first item of a block
                    // decides whether the block still needs loading. For example, position 23
                    // gives offsetInBlock 3, so the request is for page 3 starting at index 20.
                    var offsetInBlock = position%10
                    if (listOfExercise.size>0){

                        // 如果题目内容为空，则发起请求加载内容
                        if (StringUtils.isBlank(listOfExercise[position-offsetInBlock].question)){
                            localPosition = position
                            // The page number sent is 1-based, and the block's first index is
                            // passed on so the response can be placed from there.
                            getExerciseContent(
                                from,
                                localSubjectOpenId,
                                layersOpenId,
                                (position/10)+1,
                                position-offsetInBlock
                            )
                        }

                    }

                    // 更新题号顶栏文本
                    val totalNum = listOfExercise.size
                    // Progress is 1-based: page index 4 of 20 questions shows "5/20" and sets the
                    // bar to 5 / 20 * 100 = 25.
                    val progress = localPosition + 1
                    findViewById<TextView>(R.id.process_title).text = processTitleText
                    findViewById<TextView>(R.id.process_now).text = progress.toString()
                    findViewById<TextView>(R.id.process_total).text = "/$totalNum"
                    findViewById<LinearProgressIndicator>(R.id.progress_bar).progress =
                        (progress.toDouble() / totalNum * 100).toInt()
                }
            }
        })



        // setDialog is run again before showing, so the card reflects any answers given since the
        // last list delivery.
        findViewById<TextView>(R.id.ex_answersheet).setOnClickListener {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastClickTime > minClickInterval){
                if (this::dialog.isInitialized){
                    setDialog(listOfExercise)
                    showDialog()
                }
            }
            lastClickTime =currentTime
        }

        // Toggles the collected state of the current question on the server; a question with a
        // null layersOpenId is ignored. The icon is not changed here.
        findViewById<TextView>(R.id.ex_collect).setOnClickListener {
            if (listOfExercise.size>0)
            {
                if (!listOfExercise[localPosition].isCollected){
                    // 如果未收藏，则收藏该题
                    listOfExercise[localPosition].layersOpenId?.let { it1 ->
                        collect(
                            true,
                            it1,
                            listOfExercise[localPosition].exerciseOpenId
                        )
                    }
                }else{
                    // 如果已收藏，则取消收藏该题
                    listOfExercise[localPosition].layersOpenId?.let { it1 ->
                        collect(
                            false,
                            it1,
                            listOfExercise[localPosition].exerciseOpenId
                        )
                    }
                }
            }

        }

        // The first array lists error types and the second lists error ranges. The last entry of
        // each is "其他", the position that reveals a free-text field in the dialog.
        findViewById<TextView>(R.id.ex_ctfk).setOnClickListener {
            setWrongBackDialog(
                arrayOf("错别字","解析不匹配","答案错误","其他"),
                arrayOf("试题答案","试题内容","试题解析","其他")
            )
        }



        // Each listed entrance sets the title and requests the question list; any other value,
        // including the local entrance, sends no request and leaves the pager empty.
        when (from) {
            AppConfig.KNOWLEDGE_ENTER -> {
                findViewById<TextView>(R.id.ex_total_title).text="知识点"
                getExercise(
                    AppConfig.KNOWLEDGE_ENTER,
                    localSubjectOpenId,
                    layersOpenId
                )
            }
            "WRONG_NUMBER_RECENT_ENTER" -> {
                findViewById<TextView>(R.id.ex_total_title).text = "错题本"
                getExercise("WRONG_NUMBER_RECENT_ENTER", localSubjectOpenId, layersOpenId)
            }
            "WRONG_ENTER" -> {
                findViewById<TextView>(R.id.ex_total_title).text = "错题本"
                getExercise("WRONG_ENTER", localSubjectOpenId, layersOpenId)
            }
            "MOCK_REVIEW"->{
                findViewById<TextView>(R.id.ex_total_title).text = "查看试卷"
                getMockReview(mockOpenId)
            }
            "COLLECT_ENTER"->{
                findViewById<TextView>(R.id.ex_total_title).text = "收藏夹"
                getExercise("COLLECT_ENTER",
                    localSubjectOpenId,
                    layersOpenId
                    )
            }
            // The exam title is derived from the current local subject through SubjectPolicy,
            // which may be null here if no subject was set.
            AppConfig.EXAM_ENTER->{
                findViewById<TextView>(R.id.ex_total_title).text = SubjectPolicy.paperTitle(
                    viewModel.getLocalSubject().value,
                )
                getExercise(AppConfig.EXAM_ENTER,
                    localSubjectOpenId,
                    layersOpenId
                )
            }
            "WRONG_NUMBER_ENTER"->{
                findViewById<TextView>(R.id.ex_total_title).text = "错题本"
                getExercise("WRONG_NUMBER_ENTER",
                    localSubjectOpenId,
                    layersOpenId
                )
            }

            "COLLECT_NUMBER_ENTER"->{
                findViewById<TextView>(R.id.ex_total_title).text = "收藏夹"
                getExercise("COLLECT_NUMBER_ENTER",
                    localSubjectOpenId,
                    layersOpenId
                )
            }

            "COLLECT_NUMBER_RECENT_ENTER"->{
                findViewById<TextView>(R.id.ex_total_title).text = "收藏夹"
                getExercise("COLLECT_NUMBER_RECENT_ENTER",
                    localSubjectOpenId,
                    layersOpenId
                )
            }

        }

    }

    /**
     * super is not called, so the system back key never finishes the activity by itself; finishing
     * goes through deleteWrong.
     */
    override fun onBackPressed() {
        deleteWrong()
    }

    /** 弹出观看激励广告的提示框 */
    private fun showViewAdDialog() {
        // The offer appears only when none of the three ad suppressions hold: ad-free time, first
        // history open of the day, or an open equity card. The progress dialog follows the boolean
        // from the rewarded ad call.
        if (!AdvertTimeManager.isNoAdvertTime()&&!AdvertTimeManager.isTodayFirstOpenHistory()
            &&!EquityCardManager.isOpenEquityCard()){
            DialogUtils.showViewAdDialog(
                this,
                {
                    ADManager.showAdJl(this, null) {
                        if (it) {
                            showProgressDialog()
                        } else {
                            hideProgressDialog()
                        }

                    }
                },
                null
            )
        }

    }

    override fun onDestroy() {
        // Both fields are set only by initLegacyData, so entrances that handed off to
        // PracticeV2Entry skip all saving and view-model clearing.
        if (!::viewModel.isInitialized || !::sharedPreferencesUtil.isInitialized) {
            super.onDestroy()
            return
        }
        // Saves the highest index with a stored answer, or -1 if none. Answers at indices 2 and 7
        // save 7, which the next knowledge or exam delivery offers as the resume point.
        if (from == AppConfig.KNOWLEDGE_ENTER || from == AppConfig.EXAM_ENTER) {
            // 保存最近做过的题目索引
            val sp = SpStore.getLastKnowledgeExercise(this, layersOpenId)
            var last=-1
            for ((index,item) in listOfExercise.withIndex()) {
                if (!StringUtils.isBlank(sp.getString(item.exerciseOpenId, ""))) {
                    last = max(index, last)
                }
            }
            sharedPreferencesUtil.put(layersOpenId, last)
            sp.put("numOfDone", numOfDone)
        }

        // The shared view model is cleared only while this activity still owns the session, so a
        // newer owner's data survives this instance's teardown.
        if (PracticePreferences.isCurrentOwner(this)) {
            viewModel.clearExercisePageData()
            viewModel.clearNewestExerciseContent()
        }
        ADManager.destroyAD()
        super.onDestroy()
    }

    /** 记录本次作答中已答对的题目，退出错题本时用于批量移除 */
    fun addToListOfRight(exercise: ExerciseDatabaseBean) {
        if (listOfRightExercise == null) {
            listOfRightExercise = mutableListOf()
        }
        if (listOfRightExercise!!.any { it.exerciseOpenId == exercise.exerciseOpenId }) {
            return
        }
        listOfRightExercise!!.add(exercise)
    }

    /**
     * 记录章节练习已完成题号，并同步到 SharedPreferences。
     *
     * @param exerciseOpenId 当前题目 openId
     * @param submitAnswer 用户已提交的答案
     */
    fun addExerceseDone(exerciseOpenId: String, submitAnswer: String) {
        // Stores the answer under the question id, then recounts only ids present in
        // listOfExercise; with three of them answered numOfDone becomes 3, whatever else the store
        // holds.
        if (from == AppConfig.KNOWLEDGE_ENTER || from == AppConfig.EXAM_ENTER) {
            // 更新已完成题目集合和数量
            val sp = SpStore.getLastKnowledgeExercise(this, layersOpenId)
            sp.put(exerciseOpenId, submitAnswer)
            var num=0
            for (item in listOfExercise) {
                if (!StringUtils.isBlank(sp.getString(item.exerciseOpenId,""))) {
                    num++
                }
            }
            numOfDone = num
            sp.put("numOfDone", numOfDone)
        }
    }

    /** 批量移除本次已答对的错题后关闭页面 */
    fun deleteWrong() {
        // Entrances other than the three wrong-question ones simply close.
        if (!((from == "WRONG_ENTER") || (from == "WRONG_NUMBER_ENTER") || (from == "WRONG_NUMBER_RECENT_ENTER"))) {
            finishWithExitAd()
            return
        }
        // 全部做错，无需移除
        if (listOfRightExercise == null) {
            listOfRightExercise = mutableListOf()
        }
        // When nothing was answered right there is nothing to remove, so the activity closes
        // without asking.
        if (listOfRightExercise!!.size <= 0) {
            finishWithExitAd()
            return
        }
        // Both buttons close the activity; only the confirm button first sends the ids collected
        // in listOfRightExercise for batch removal.
        val removeDialog = Dialog(this, R.style.NormalDialogStyle)
        val inflate = View.inflate(this, R.layout.dialog_wrong, null)
        val dialog_iscontinue_restart =
            inflate.findViewById<TextView>(R.id.dialog_iscontinue_restart)
        val dialog_iscontinue_continue =
            inflate.findViewById<TextView>(R.id.dialog_iscontinue_continue)
        dialog_iscontinue_restart.setOnClickListener {
            // 取消：直接退出
            removeDialog.dismiss()
            finishWithExitAd()
        }
        dialog_iscontinue_continue.setOnClickListener {
            // 确认：移除已答对题目
            if ((from == "WRONG_ENTER") || (from == "WRONG_NUMBER_ENTER") || (from == "WRONG_NUMBER_RECENT_ENTER")) {
                if (listOfRightExercise == null) {
                    listOfRightExercise = mutableListOf()
                }
                // 调用后端批量删除
                val strings = mutableListOf<String>()
                listOfRightExercise!!.forEach {
                    strings.add(it.exerciseOpenId)
                }
                batchRemoveWrong(strings)
            }
            finishWithExitAd()
        }
        removeDialog.setContentView(inflate)
        removeDialog.show()

        // 清空当前答题页数据及本地缓存答案
        viewModel.clearExercisePageData()
        val mockExerciseRemembered = SharedPreferencesUtils.practice(
            this,
            PracticePreferences.subjectFor(this) + "MockExerciseRemembered",
        )
        val mockExerciseRemembered_fill = SharedPreferencesUtils.practice(
            this,
            PracticePreferences.subjectFor(this) + "MockExerciseRemembered_Fill",
        )
        mockExerciseRemembered.clear()
        mockExerciseRemembered_fill.clear()
    }

    private fun finishWithExitAd() {
        finish()
    }

    /**
     * The flag is set before the entrance and ad checks, so a later call never retries even when
     * these checks skipped the ad.
     */
    private fun maybeShowInterstitialOnEnter() {
        if (!UserInfo.isLogin(this) || interstitialEnterShown) {
            return
        }
        interstitialEnterShown = true
        // Only knowledge, local and exam entrances can show the entry interstitial.
        if (from != AppConfig.KNOWLEDGE_ENTER &&
            from != AppConfig.LOCAL &&
            from != AppConfig.EXAM_ENTER
        ) {
            return
        }
        if (AdvertTimeManager.isNoAdvertTime() ||
            AdvertTimeManager.isTodayFirstOpenHistory() ||
            EquityCardManager.isOpenEquityCard()
        ) {
            return
        }
        if (!AdvertTimeManager.shouldShowInterstitialOnEnter()) {
            return
        }
        // The showing is recorded before the ad is requested, so AdvertTimeManager counts it even
        // if the ad fails to appear.
        AdvertTimeManager.recordInterstitialShown()
        ADManager.showAdCp(this, null) { }
    }

    /** 手动答题模式下校验当前题已作答后再翻页 */
    fun moveToNext() {
        if (!isRecite) {
            if (fragments?.get(localPosition) is MultipleFragment) {
                val multipleFragment = fragments?.get(localPosition) as MultipleFragment
                if (!multipleFragment.submitAns()) {
                    return
                }
            } else if (fragments?.get(localPosition) is FillTypeFragment) {
                val fillTypeFragment = fragments?.get(localPosition) as FillTypeFragment
                if (!fillTypeFragment.submitAns()) {
                    return
                }
            }
        }
        // On the last question a toast is shown and nothing moves.
        if (localPosition + 1 >= listOfExercise.size) {
            Toast.makeText(this, "已是最后一题", Toast.LENGTH_SHORT).show()
            return
        }
        // When swiping is locked (isLock false) nothing moves. localPosition is raised before the
        // smooth scroll, and onPageSelected sets it again when the page arrives.
        if (isLock) {
            localPosition++
            findViewById<ViewPager2>(R.id.ex_detail).setCurrentItem(localPosition, true)
        }
    }

    /** 锁定/解锁 ViewPager2 滑动 */
    fun lockViewPager2(lock: Boolean) {
        // Passing true enables swiping and lets moveToNext advance; false disables both.
        findViewById<ViewPager2>(R.id.ex_detail).isUserInputEnabled=lock
        this.isLock=lock
    }

    /** 绑定答题详情适配器 */
    fun setExDetail(data: List<Fragment>?) {
        // A null list leaves the current adapter in place. Each call builds a new adapter, and the
        // page limit keeps one page on each side of the current one alive.
        data?.let {
            val pagerAdapter = ExerciseFragmentAdapter(this, it)
            findViewById<ViewPager2>(R.id.ex_detail).adapter = pagerAdapter
            findViewById<ViewPager2>(R.id.ex_detail).offscreenPageLimit=1
        }
    }

    /** 构建「刷题模式」各题型 Fragment */
    fun getNormalFragments(): List<Fragment>? {
        // One answer-mode page per question. Items whose preformType is not SINGLE, MULTIPLE or
        // FILL get no page.
        val fragments = mutableListOf<Fragment>()
        for (exercisePageData in listOfExercise) {
            when (exercisePageData.preformType) {
                SINGLE -> {
                    val singleType = SingleTypeFragment(exercisePageData, false, this)
                    fragments.add(singleType)
                }
                MULTIPLE -> {
                    val multipleFragment = MultipleFragment(exercisePageData, false, this)
                    fragments.add(multipleFragment)
                }
                FILL -> {
                    val fillTypeFragment = FillTypeFragment(exercisePageData, false, false, this)
                    fragments.add(fillTypeFragment)
                }
                else -> {

                }
            }
        }
        return fragments
    }

    /** 构建「背题模式」各题型 Fragment */
    fun getReciteFragments(): List<Fragment>? {
        // Builds the same pages as getNormalFragments but passes true for each fragment's mode
        // flag, with the same skipping of other preformTypes.
        val fragments = mutableListOf<Fragment>()
        for (exercisePageData in listOfExercise) {
            when (exercisePageData.preformType) {
                SINGLE -> {
                    val singleType = SingleTypeFragment(exercisePageData, true, this)
                    fragments.add(singleType)
                }
                MULTIPLE -> {
                    val multipleFragment = MultipleFragment(exercisePageData, true, this)
                    fragments.add(multipleFragment)
                }
                FILL -> {
                    val fillTypeFragment = FillTypeFragment(exercisePageData, true, false, this)
                    fragments.add(fillTypeFragment)
                }
                else -> {

                }
            }
        }
        return fragments
    }

    /** 构建答题卡弹窗（固定底部） */
    fun setDialog(exercises: List<ExerciseDatabaseBean>) {
        // The progress dialog covers the build and is hidden at the end of this method.
        showProgressDialog()
        val dialog = Dialog(this, R.style.CardDialogStyle)
        val inflate = View.inflate(this, R.layout.dialog_excard, null)
        val close_dialog = inflate.findViewById<ImageView>(R.id.close_dialog)
        val rv_card = inflate.findViewById<RecyclerView>(R.id.rv_card)

        // Reads the first element, so exercises must be non-empty. Callers only reach here after
        // the empty-list check.
        var currentType = exercises[0].typeExplain
        var typeEx = exercises[0].type
        var currentSublist = mutableListOf<ExerciseDatabaseBean>()
        val listArray = mutableListOf<List<ExerciseDatabaseBean>>()

        // Groups consecutive runs of the same type. While the current group's typeExplain is
        // COMPREHENSIVE_KNOWLEDGE, ENGLISH_COMPREHENSIVE_KNOWLEDGE items join it. Types A, A, B, A
        // give three groups, [A, A], [B] and [A], because a type seen again after a break starts a
        // new group.
        for (i in exercises) {
            if (typeEx == i.type) {
                currentSublist.add(i)
            } else if (
                currentType == "COMPREHENSIVE_KNOWLEDGE" &&
                i.typeExplain == "ENGLISH_COMPREHENSIVE_KNOWLEDGE"
            ) {
                currentSublist.add(i)
            } else {
                currentType = i.typeExplain
                typeEx = i.type
                listArray.add(currentSublist)
                currentSublist = mutableListOf()
                currentSublist.add(i)
            }
        }
        // The last run is never closed inside the loop, so it is added here.
        listArray.add(currentSublist)

        val cardList = mutableListOf<ExerciseDatabaseBean>()
        val groupHeaderPositions = mutableListOf<Int>()

        // Each group gets a header bean placed in front of its questions. Its question text is the
        // name of the ExerciseType whose typeId matches, or ExerciseType.NONE's name if none
        // matches.
        for (list in listArray) {
            val typeName = list[0].type
            val typeId = list[0].typeExplain
            // 每组题型前插入一个标题项
            val fakePageData = ExerciseDatabaseBean(
                "", "", "", typeName, typeId, "", "", "", "", "", "", "", "", -1,
            )

            var typeTitle = ExerciseType.NONE
            for (type in ExerciseType.entries) {
                if (type.typeId == fakePageData.typeExplain) {
                    typeTitle = type
                }
            }
            fakePageData.question = typeTitle.typeName
            cardList.add(fakePageData)
            // Header indexes in the flat card list: groups of 2 and 3 questions give headers at 0
            // and 3, with the questions at 1–2 and 4–6.
            groupHeaderPositions.add(cardList.indexOf(fakePageData))
            cardList.addAll(list)
        }

        // Six columns, with span sizes decided by SetDialogSpanSizeLookup from the header
        // positions.
        val layoutManager = GridLayoutManager(this, 6)
        layoutManager.spanSizeLookup = SetDialogSpanSizeLookup(groupHeaderPositions)

        // The adapter receives the pager and the dialog along with the card list, so tapping a
        // card can move the pager and close the sheet.
        val rvCardAdapter = ExCardDialogAdapter(
            this,
            rv_card,
            cardList,
            R.layout.item_card,
            findViewById<ViewPager2>(R.id.ex_detail),
            dialog,
            0,
        )
        rv_card.adapter = rvCardAdapter
        rv_card.layoutManager = layoutManager

        close_dialog.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(inflate)
        dialog.setCanceledOnTouchOutside(false)

        // The sheet spans the full screen width, is 480 dp high and sits at the bottom of the
        // window.
        val displayMetrics = DisplayMetrics()
        val display = windowManager.defaultDisplay
        display.getMetrics(displayMetrics)
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = displayMetrics.widthPixels
        layoutParams.height = DensityUtils.dip2px(this, 480f)
        layoutParams.gravity = Gravity.BOTTOM
        dialog.window!!.attributes = layoutParams
        // The field is replaced only after the new dialog is fully set up, so showDialog always
        // shows the latest one.
        this.dialog = dialog
        hideProgressDialog()
    }

    /** 展示答题卡 Dialog */
    fun showDialog() {
        // Showing a dialog while the activity is finishing is skipped.
        if (!this.isFinishing) {
            dialog.show()
        }
    }

    /** 是否从上次答题进度继续 */
    fun showIsContinueDialog(lastPosition: Int=0) {
        val continueDialog = Dialog(this, R.style.NormalDialogStyle)
        val inflate = View.inflate(this, R.layout.dialog_is_continue, null)
        val title = inflate.findViewById<TextView>(R.id.dialog_iscontinue_title)
        val dialog_iscontinue_restart = inflate.findViewById<TextView>(R.id.dialog_iscontinue_restart)
        val dialog_iscontinue_continue = inflate.findViewById<TextView>(R.id.dialog_iscontinue_continue)

        // The stored index is 0-based, so index 4 is shown as question 5.
        title.text = "上次做到第" + (lastPosition+1) + "题，是否继续？"

        // Restart sets isReset, clears the local resume key and returns to page 0. For knowledge
        // and exam entrances it also wipes the stored answers, the done count and both
        // remembered-answer stores, then requests the list again with the KNOWLEDGE_ENTER
        // entrance; the new delivery jumps to page 0 because of isReset.
        dialog_iscontinue_restart.setOnClickListener {
            // 不继续：重新开始
            localPosition = 0
            findViewById<ViewPager2>(R.id.ex_detail).setCurrentItem(localPosition,false)
            isReset =true
            sharedPreferencesUtil.put("localPosition", "")
            if(from == AppConfig.KNOWLEDGE_ENTER || from == AppConfig.EXAM_ENTER) {
                SpStore.getLastKnowledgeExercise(this, layersOpenId).clear()
                numOfDone = 0
                val rem = SharedPreferencesUtils.practice(
                    this,
                    PracticePreferences.subjectFor(this) + "ExerciseRemembered",
                )
                val remFill = SharedPreferencesUtils.practice(
                    this,
                    PracticePreferences.subjectFor(this) + "ExerciseRemembered_Fill",
                )
                rem.clear()
                remFill.clear()
                getExercise(AppConfig.KNOWLEDGE_ENTER, localSubjectOpenId, layersOpenId)
            }
            continueDialog.dismiss()
        }
        // Questions load in blocks of ten only when a block's first page is selected, so the pager
        // steps through each block start first. A lastPosition of 25 visits pages 10 and 20, then
        // 25, requesting each block along the way.
        dialog_iscontinue_continue.setOnClickListener {
            // 继续：定位到上次进度页
            if (lastPosition >= 10){
                val i = lastPosition / 10
                for (c in 1..i step 1){
                    findViewById<ViewPager2>(R.id.ex_detail).setCurrentItem(c*10,true)
                }
            }
            findViewById<ViewPager2>(R.id.ex_detail).setCurrentItem(lastPosition,true)
            continueDialog.dismiss()
        }

        continueDialog.setContentView(inflate)
        // Outside taps are ignored, so the user must pick one of the two buttons.
        continueDialog.setCanceledOnTouchOutside(false)
        continueDialog.show()
    }

    /**
     * Builds two single-choice grids for error type and error range, with optional free text for
     * each, and sends them through wrongFeedback once both choices are made.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun setWrongBackDialog(
        wrong: Array<String>,
        errorRange: Array<String>
    ) {
        var typeContent=""
        var type=""
        var rangeContent=""
        var range=""
        val feedbackDialog = Dialog(this, R.style.NormalDialogStyle)
        val inflate = View.inflate(this, R.layout.dialog_wrong_back, null)
        val iv_finish = inflate.findViewById<ImageView>(R.id.iv_finish)
        val rv_first = inflate.findViewById<RecyclerView>(R.id.rv_first)

        val rv_second = inflate.findViewById<RecyclerView>(R.id.rv_second)
        val tv_btn = inflate.findViewById<TextView>(R.id.tv_btn)
        val other_input = inflate.findViewById<EditText>(R.id.other_input)
        val other_input1 = inflate.findViewById<EditText>(R.id.other_input1)

        val strFirstList = mutableListOf<WrongBackBean>()
        val strSecondList = mutableListOf<WrongBackBean>()

        for (string in wrong){
            val bean = WrongBackBean()
            bean.title = string
            bean.isSelect = false
            strFirstList.add(bean)
        }
        for (string in errorRange){
            val bean = WrongBackBean()
            bean.title = string
            bean.isSelect = false
            strSecondList.add(bean)
        }
        rv_first.layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        val firstAdapter = WrongBackAdapter(rv_first, strFirstList, R.layout.item_wrong_back)
        rv_first.adapter = firstAdapter
        rv_second.layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        val secondAdapter = WrongBackAdapter(rv_second, strSecondList, R.layout.item_wrong_back)
        rv_second.adapter = secondAdapter
        // Tapping the selected item again deselects it; tapping another item selects it and clears
        // the rest, so at most one type is selected.
        firstAdapter.setOnItemClickListener { _, p -> // 遍历类型列表，选中当前项，取消其他项的选中状态
            for (i in strFirstList.indices) {
                if (i == p) {
                    strFirstList[i].isSelect = !strFirstList[p].isSelect
                } else {
                    strFirstList[i].isSelect = false
                }
            }
            // 检查是否选中最后一项，决定是否显示其他输入框
            if (p == strFirstList.size - 1) {
                if (strFirstList[p].isSelect) {
                    other_input.visibility = View.VISIBLE
                }
            } else {
                other_input.visibility = View.GONE
            }

            // 更新类型RecyclerView和适配器
            firstAdapter.notifyDataSetChanged()

            // 处理选中项的逻辑
            if (strFirstList[p].isSelect) {
                typeContent = strFirstList[p].title
                // The free text is reset on every tap, so text counts only if it is edited after
                // the last selection.
                type = ""
            } else {
                typeContent = ""
                type = ""
            }

            // 根据typeContent和rangeContent的状态更新按钮的可用性和视觉样式
            if (StringUtils.isBlank(typeContent) || StringUtils.isBlank(rangeContent)) {
                tv_btn.setBackgroundResource(R.drawable.btn_change_unclick)
                tv_btn.isClickable = false
            } else {
                tv_btn.setBackgroundResource(R.drawable.btn_change_click)
                tv_btn.isClickable = true
            }
        }


        // Same single-choice rule as the type grid, applied to the range list and its own text
        // field.
        secondAdapter.setOnItemClickListener { _, p -> // 遍历范围列表，选中当前项，取消其他项的选中状态
            for (i in strSecondList.indices) {
                if (i == p) {
                    strSecondList[i].isSelect = !strSecondList[p].isSelect
                } else {
                    strSecondList[i].isSelect = false
                }
            }
            // 检查是否选中最后一项，决定是否显示其他输入框
            if (p == strSecondList.size - 1) {
                if (strSecondList[p].isSelect) {
                    other_input1.visibility = View.VISIBLE
                }
            } else {
                other_input1.visibility = View.GONE
            }

            // 更新范围RecyclerView和适配器
            secondAdapter.notifyDataSetChanged()

            // 处理选中项的逻辑
            if (strSecondList[p].isSelect) {
                rangeContent = strSecondList[p].title
                range = ""
            } else {
                rangeContent = ""
                range = ""
            }

            // 根据typeContent和rangeContent的状态更新按钮的可用性和视觉样式
            if (StringUtils.isBlank(typeContent) || StringUtils.isBlank(rangeContent)) {
                tv_btn.setBackgroundResource(R.drawable.btn_change_unclick)
                tv_btn.isClickable = false
            } else {
                tv_btn.setBackgroundResource(R.drawable.btn_change_click)
                tv_btn.isClickable = true
            }
        }
        val typeBuilder = StringBuilder()
        val rangeBuilder = StringBuilder()
        // Stored free text is cut to 50 characters: typing 60 keeps the first 50 for sending,
        // while the field itself still shows all 60.
        val maxLength = 50
        // 记录“其他”输入框中的补充说明（最多 maxLength 个字符）
        other_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                typeBuilder.setLength(0)
                typeBuilder.append(s ?: "")
                if (typeBuilder.length > maxLength) {
                    typeBuilder.setLength(maxLength)
                }
                type = typeBuilder.toString()
            }
        })
        other_input1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                rangeBuilder.setLength(0)
                rangeBuilder.append(s ?: "")
                if (rangeBuilder.length > maxLength) {
                    rangeBuilder.setLength(maxLength)
                }
                range = rangeBuilder.toString()
            }
        })
        iv_finish.setOnClickListener { feedbackDialog.dismiss() }
        tv_btn.setOnClickListener {
            wrongFeedback(typeContent,type,rangeContent,range)
            feedbackDialog.dismiss()
        }
        // Setting the listener made it clickable; it stays off until a type and a range are chosen.
        tv_btn.isClickable = false

        feedbackDialog.setContentView(inflate)
        feedbackDialog.setCanceledOnTouchOutside(false)
        // The dialog spans the display width at the bottom of the window and is as tall as its
        // content.
        val defaultDisplay = windowManager.defaultDisplay
        val layoutParams = feedbackDialog.window!!.attributes
        layoutParams.width = defaultDisplay.getWidth()
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.BOTTOM
        feedbackDialog.window!!.attributes = layoutParams
        // 在活动未结束时展示弹窗
        if (!this.isFinishing) {
            feedbackDialog.show()
        }
    }

    //错题反馈接口
    private fun wrongFeedback(typeContent:String, type:String, rangeContent:String, range:String){
        // Uses the question at localPosition. Labels outside the known lists map to the OTHER type
        // or range values.
        if (listOfExercise.isEmpty()) return
        var map = HashMap<String,Any>()
        map["openId"] = listOfExercise[localPosition].exerciseOpenId
        val wrongType = when (typeContent) {
            "错别字" -> WrongFeedback.MISPRINT
            "解析不匹配" -> WrongFeedback.PARSE_MISMATCH
            "答案错误" -> WrongFeedback.WRONG_ANSWER
            "其他" -> WrongFeedback.OTHER_TYPE
            else -> {
                WrongFeedback.OTHER_TYPE
            }
        }
        val wrongRange = when (rangeContent) {
            "试题答案" -> WrongFeedback.EXERCISE_ANSWER
            "试题内容" -> WrongFeedback.EXERCISE_CONTENT
            "试题解析" -> WrongFeedback.EXERCISE_ANALYSIS
            "其他" -> WrongFeedback.OTHER_RANGE
            else -> {
                WrongFeedback.OTHER_RANGE
            }
        }
        map["feedbackType"] = wrongType
        map["feedbackTypeContent"] = type
        map["feedbackRange"] = wrongRange
        map["feedbackRangeContent"] = range
        map["subjectOpenId"] = PracticePreferences.majorFor(this)
        map["disciplineOpenId"] = PracticePreferences.subjectFor(this)
        addSubscription(apiStores().wrongFeedBack(map), WrongFeedbackObserver(this))
    }

    //获取练习题目
    private fun getExercise(entrance:String, subjectOpenId:String, layersOpenId:String) {
        var map = HashMap<String,Any>()
        map["entrance"] = entrance
        map["subjectOpenId"] = subjectOpenId
        map["layersOpenId"] = layersOpenId
       addSubscription(apiStores().getExerciseFrame(map), GetExerciseObserver(this, layersOpenId,
           subjectOpenId))
    }
    //获取题目具体信息
    private fun getExerciseContent(entrance:String, subjectOpenId:String, layersOpenId:String,pageNum:Int,blockPosition:Int,pageSize:Int=10) {
        var map = HashMap<String,Any>()
        map["entrance"] = entrance
        map["subjectOpenId"] = subjectOpenId
        map["layersOpenId"] = layersOpenId
        map["pageNumber"] = pageNum.toString()
        map["pageSize"] = pageSize.toString()
        addSubscription(apiStores().getExerciseContent(map), GetExerciseContentObserver(this,blockPosition))
    }

    /** 缓存用户对指定题目的作答结果 */
    fun setSubmitAns(exerciseOpenId: String, submitAnswer: String) {
        listOfExercise.forEach {
            if (it.exerciseOpenId == exerciseOpenId) {
                it.submitAnswer = submitAnswer
            }
        }
    }
    //错题
    private fun wrong(operateType:Boolean, layersOpenId:String, openId:String) {
        var map = HashMap<String,Any>()
        map["operateType"] = operateType.toString()
        map["layersOpenId"] = layersOpenId
        map["openId"] = openId
        map["disciplineOpenId"] = PracticePreferences.subjectFor(this)
        map["subjectOpenId"] = PracticePreferences.majorFor(this)
        addSubscription(apiStores().wrong(map), WrongObserver(this))
    }

    /** 批量移除已答对的错题 */
    private fun batchRemoveWrong(openIds: MutableList<String>) {
        var map = HashMap<String, Any>()
        map["openIds"] = openIds
        addSubscription(apiStores().batchRemoveWrong(map), BatchRemoveWrongObserver(this))
    }

    //收藏接口
    private fun collect(operateType:Boolean, layersOpenId:String, openId:String) {
        var map = HashMap<String,Any>()
        map["operateType"] = operateType.toString()
        map["layersOpenId"] = layersOpenId

        map["disciplineOpenId"] = PracticePreferences.subjectFor(this)
        map["openId"] = openId
        map["subjectOpenId"] = PracticePreferences.majorFor(this)
        addSubscription(apiStores().collect(map), CollectObserver(this,operateType,openId))
    }


    /**
     * The whole mock review comes from one request keyed by the mock id read from the intent.
     */
    private fun getMockReview(mockOpenIds: String) {
        addSubscription(apiStores().getMockReview(mockOpenIds), GetMockReviewObserver(this))
    }

    /**
     * Report settings are refreshed on every resume, and the activity closes if another owner has
     * taken the practice session since it was created; execution still reaches the log line after
     * finish is called.
     */
    override fun onResume() {
        super.onResume()
        StudyStatisticsManager.refreshReportConfig()
        if (!PracticePreferences.isCurrentOwner(this)) {
            finish()
        }
        Log.e("-------------------","onResume")
    }

    override fun onPause() {
        super.onPause()
        Log.e("-------------------","onPause")
    }

    override fun onStop() {
        super.onStop()
        Log.e("-------------------","onStop")
    }

}
