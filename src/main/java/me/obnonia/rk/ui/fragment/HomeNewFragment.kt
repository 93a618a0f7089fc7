/*
 * Drives the home screen from the shared GlobalViewModel. Picking a discipline starts a chain:
 * subjects, banners and the home promotion are requested, the subject reply picks the saved
 * subject and asks for knowledge layers, and the layers get chapter progress read on a background
 * executor. Each async reply captures a generation counter, AppConfig.SUBJECT_OPENID,
 * AppConfig.MAJOR_OPENID or a session snapshot when it starts. It compares them again when it
 * returns, so a reply that belongs to a discipline, subject or user no longer shown never touches
 * the views. initData registers the observers, onStart wires every click and scroll handler, and
 * onResume re-reads progress and the equity entry.
 */
package me.obnonia.rk.ui.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import kotlinx.android.synthetic.main.fragment_home.view.*

import me.obnonia.rk.R
import me.obnonia.rk.adapter.HomepageKnowledgeAdapter_l0
import me.obnonia.rk.adapter.HomepageTabAdapter
import me.obnonia.rk.base.BaseFragment
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.baseapp.UserInfo
import me.obnonia.rk.bean.engbeans.Banner
import me.obnonia.rk.bean.engbeans.Discipline
import me.obnonia.rk.bean.engbeans.Layer
import me.obnonia.rk.bean.engbeans.Subject
import me.obnonia.rk.bean.oldbeans.BannerHomeBean
import me.obnonia.rk.bean.oldbeans.UserInfoBean
import me.obnonia.rk.http.HttpParseSubscriber
import me.obnonia.rk.practice.PracticeScope
import me.obnonia.rk.practice.PracticeV2Store
import me.obnonia.rk.practice.PracticeV2Sync
import me.obnonia.rk.ui.GlobalViewModel
import me.obnonia.rk.ui.activity.CollectActivity
import me.obnonia.rk.ui.activity.ExerciseActivity
import me.obnonia.rk.ui.activity.HistoryActivity
import me.obnonia.rk.ui.activity.LoginActivity_kt
import me.obnonia.rk.ui.activity.MockPreActivity
import me.obnonia.rk.ui.activity.RouterActivity
import me.obnonia.rk.ui.activity.SelectDisciplineActivity
import me.obnonia.rk.ui.activity.SelectSubjectActivity
import me.obnonia.rk.ui.activity.WrongActivity
import me.obnonia.rk.util.DataPointUtils
import me.obnonia.rk.util.DensityUtils
import me.obnonia.rk.util.DialogUtils
import me.obnonia.rk.util.EquityCardManager
import me.obnonia.rk.util.GlideUtils
import me.obnonia.rk.util.GsonUtil
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.SpStore
import me.obnonia.rk.util.StringUtils
import me.obnonia.rk.util.SubjectPolicy

import top.leefeng.datepicker.DatePickerView

/**
 * Most members reach views through requireView(), so they must run only while the fragment's view
 * exists. This is why async callbacks first check isAdded and view.
 */
class HomeNewFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    /**
     * Cached copy of the last observed discipline. The swipe refresh uses it to re-request that
     * discipline's subjects and banners.
     */
    private var localDisciplineBean: Discipline? = null
    lateinit var viewModel: GlobalViewModel
    lateinit var sharedPreferencesUtils: SharedPreferencesUtils
    /**
     * Created on first use with whatever activity is attached at that moment. It holds only the
     * flag that limits showOnceEquityCard to a single dialog.
     */
    private val sp: SharedPreferencesUtils by lazy { SharedPreferencesUtils(activity, "jieqianbei") }
    override fun initData() {
        viewModel = BaseApplication.getInstance().globalViewModel
        // Resetting the flag here lets showOnceEquityCard show its dialog again after the
        // fragment's data is set up anew.
        sp.put("SHOW_EQUITY_CARD_STATUS", false)
        if (UserInfo.isLogin(activity)) {
            viewModel.setUserInfoBean(UserInfo.getUserInfo(activity))
        }
        val intent: Intent
        val type: String?
        if (activity != null) {
            intent = requireActivity().intent
            type = intent.getStringExtra("type")
            // The discipline list is fetched only when the host activity was launched with type
            // "splash". Otherwise the fragment relies on whatever the view model already holds.
            if (type == "splash") getListOfDiscipline()
        }
        viewModel.localDiscipline.observe(this) { localDisciplineBean: Discipline ->
            val examTime: Long?
            var dayLeft: Long = 0
            requireView().fghome_subject.text = localDisciplineBean.disciplineName
            requireView().fghome_subject_fake.text = localDisciplineBean.disciplineName
            this.localDisciplineBean = localDisciplineBean
            // Bumping the generation makes pending subject, banner, home-banner and popup
            // callbacks captured under the old value drop their results. Clearing both ids makes
            // refreshHomePromotions treat the subject list and banners as not ready until the new
            // replies land.
            homeContentGeneration += 1
            subjectListDisciplineId = null
            bannerDisciplineId = null
            // This must be set before the three requests below. Each of them compares its captured
            // discipline with AppConfig.SUBJECT_OPENID when the reply arrives.
            AppConfig.SUBJECT_OPENID = localDisciplineBean.disciplineOpenId
            // Banner area and promotion icon stay hidden until the new discipline's data passes
            // the readiness checks in refreshHomePromotions.
            requireView().fgmain_bannerlayout.visibility = View.GONE
            requireView().iv_home_icon.visibility = View.GONE
            getListOfSubject(localDisciplineBean.disciplineOpenId)
            getListOfBanner(localDisciplineBean.disciplineOpenId)
            getHomeBanner()
            val currentDay = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis()))
            // Reads -1 when no exam date was stored, and null when no activity is attached. Both
            // cases fall through to the prompt text.
            examTime = activity?.let { SpStore.getLocalCountDown(it) }?.getLong("time", -1)
            if (examTime != null && examTime > 0) {
                // Formatting today and parsing it back yields today's midnight, so the time of day
                // is dropped before integer division by the milliseconds in a day. For an exam
                // stored at midnight three days ahead, 259200000 / 86400000 = 3. A stored date
                // before today gives a negative count.
                dayLeft = (examTime - SimpleDateFormat("yyyy-MM-dd").parse(currentDay).time) / (1000 * 60 * 60 * 24)
                val dayLeftText = getDayLeftText(dayLeft)
                requireView().fghome_ksdjs_fake.text = dayLeftText
                requireView().fghome_ksdjs.text = dayLeftText
            } else {
                requireView().fghome_ksdjs_fake.text = "设置考试时间"
                requireView().fghome_ksdjs.text = "设置考试时间"
            }
        }
        // Restores the saved discipline from the list, or falls back to the first entry when
        // nothing was saved.
        viewModel.listOfDiscipline.observe(this) { listOfDisciplineBean: List<Discipline> ->
            this.listOfDisciplineBean = listOfDisciplineBean
            //编辑选择Discipline
            if (activity != null) {
                val disciplineOpenId = SpStore.getLastDiscipline(activity!!).getString("localDiscipline", "")
                if (StringUtils.isBlank(disciplineOpenId) && listOfDisciplineBean.isNotEmpty()) {
                    viewModel.setLocalDiscipline(listOfDisciplineBean[0])
                }
                // When several entries match the saved id, the last one wins. When a non-blank
                // saved id matches nothing, no discipline is set here.
                for (disciplineBean in listOfDisciplineBean) {
                    if (disciplineBean.disciplineOpenId == disciplineOpenId) {
                        viewModel.setLocalDiscipline(disciplineBean)
                    }
                }
            }
        }
        // Keeps AppConfig.MAJOR_OPENID in step with the selected subject, which getLayer and the
        // progress code compare against. This path allows the popup to open.
        viewModel.localSubject.observe(this) { majorBean: Subject ->
            AppConfig.MAJOR_OPENID = majorBean.subjectOpenId
            refreshHomePromotions(true)
        }
        viewModel.listOfSubject.observe(this) { listOfMajorBean: List<Subject> ->
            if (subjectListDisciplineId != AppConfig.SUBJECT_OPENID) return@observe
            listOfSubject = listOfMajorBean
            var majorOpenId: String
            // With no subjects, no subject is selected. The promotion refresh then hides banner
            // and icon, because subjectListReady needs the selected subject to be in the list.
            if (listOfMajorBean.isEmpty()) {
                refreshHomePromotions()
                return@observe
            }
            majorOpenId = ""
            if (activity != null) {
                majorOpenId = SpStore.getLocalSubjectStore(activity!!).getString("localSubject", "")
            }
            // 找到目标对象的索引
            var targetIndex = 0
            // Finds the saved subject. With duplicates the last match wins, and with no match the
            // index stays 0.
            for (i in listOfMajorBean.indices) {
                if (listOfMajorBean[i].subjectOpenId == majorOpenId) {
                    targetIndex = i
                }
            }

            // 创建新列表并将元素从目标对象开始循环添加到新列表中
            val newList: MutableList<Subject> = ArrayList()
            // Rotates the list so the saved subject comes first while the order of the others is
            // kept. For [A, B, C] with B saved, targetIndex 1 gives [B, C, A].
            for (i in listOfMajorBean.indices) {
                newList.add(listOfMajorBean[targetIndex])
                targetIndex = (targetIndex + 1) % listOfMajorBean.size
            }
            // The first element of the rotated list becomes the selected subject. The tabs built
            // below receive the same rotated order.
            viewModel.setLocalSubject(newList[0])
            // Tabs appear when there is more than one subject, or when the single subject passes
            // SubjectPolicy.isPmp.
            if (newList.size > 1 || SubjectPolicy.isPmp(newList[0])) {
                requireView().findViewById<View>(R.id.fghome_subject_tabs).visibility = View.VISIBLE
                requireView().fghome_subject_tabs_fake.visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.fghome_subject_tabs).visibility = View.GONE
                requireView().fghome_subject_tabs_fake.visibility = View.GONE
            }
            // Knowledge layers are requested for the selected subject. The reply is kept only
            // while AppConfig.MAJOR_OPENID still equals this id.
            getLayer(newList[0].subjectOpenId, "KNOWLEDGE")
            setTabsData(newList)
        }
        // Cached so onResume can recompute progress for the same layers without a new request.
        viewModel.listOfKnowledge.observe(this) { listOfknowledgeBeans: List<Layer> ->
            listOfknowledge = listOfknowledgeBeans
            refreshKnowledgeProgress(listOfknowledgeBeans)
        }
        // A banner list alone changes nothing on screen until the subject list is also ready;
        // refreshHomePromotions applies both checks.
        viewModel.listOfBanner.observe(this) { listOfBannerBean: List<Banner> ->
            listOfBanner = listOfBannerBean
            refreshHomePromotions()
        }
        // This path stores the bean but leaves homeBannerGeneration alone. The icon or popup
        // therefore appears only if getHomeBanner has already marked the current generation.
        viewModel.homeBanner.observe(this) { bannerBean: BannerHomeBean ->
            homeBanner = bannerBean
            refreshHomePromotions(true)
        }
    }

    /**
     * Recomputes banner and promotion visibility from cached state. It is called after each
     * relevant reply, so the outcome does not depend on the order in which replies arrive.
     */
    private fun refreshHomePromotions(allowPopup: Boolean = false) {
        val context = activity ?: return
        val subject = viewModel.localSubject.value
        // Ready only when the subject list came from the current discipline and the selected
        // subject belongs to it. This blocks the short window where an old subject is still
        // selected.
        val subjectListReady = subjectListDisciplineId == AppConfig.SUBJECT_OPENID &&
            listOfSubject?.any { it.subjectOpenId == subject?.subjectOpenId } == true
        val bannerReady = subjectListReady &&
            bannerDisciplineId == AppConfig.SUBJECT_OPENID &&
            listOfBanner != null
        // An empty banner list from the current discipline counts as ready but not configured, and
        // it hides the carousel.
        val bannerConfigured = bannerReady && listOfBanner!!.isNotEmpty()
        requireView().fgmain_bannerlayout.visibility = if (bannerConfigured) View.VISIBLE else View.GONE
        if (bannerConfigured) {
            requireView().fghome_banner.layoutParams.apply {
                // Banner height is 29% of the screen width minus 30dp. On a 1080px-wide screen
                // where 30dp is 90px, (1080 - 90) * 0.29 = 287.1, truncated to 287.
                height = ((DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 30f)) * 0.29).toInt()
            }.also { requireView().fghome_banner.layoutParams = it }
            requireView().fghome_banner.setBannerData(listOfBanner)
        }
        // The icon is hidden first and shown again only when every condition below holds.
        requireView().iv_home_icon.visibility = View.GONE
        val currentHomeBanner = homeBanner
        // A home banner counts only if getHomeBanner accepted it under the current content
        // generation, and never for a subject that passes SubjectPolicy.isPmp.
        if (subjectListReady && !SubjectPolicy.isPmp(subject) &&
            homeBannerGeneration == homeContentGeneration && currentHomeBanner != null
        ) {
            if (currentHomeBanner.isScreenShowStatus &&
                currentHomeBanner.isIconShowStatus
            ) {
                GlideUtils.loadImage(context, currentHomeBanner.iconPicUrl, requireView().iv_home_icon)
                // The popup opens only when the caller allows it and the global
                // AppConfig.showHomeBanner flag is still set. The flag is cleared before the
                // dialog, so a later call shows the icon instead of a second popup.
                if (allowPopup && AppConfig.showHomeBanner) {
                    AppConfig.showHomeBanner = false
                    val sensorData: HashMap<String, String> = hashMapOf(
                        "popup_window_title" to currentHomeBanner.screenTitle,
                        "entrance" to "用户注册"
                    )
                    DataPointUtils.addSensorsPopupWindow(sensorData)
                    homeBannerDialog("用户注册")
                } else if (viewModel.localDiscipline.value?.disciplineName?.contains("初级") == false) {
                    requireView().iv_home_icon.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Fetches the promotion bean for the current discipline. The first element of the reply is
     * used, and null when the reply list is empty.
     */
    private fun getHomeBanner() {
        val generation = homeContentGeneration
        val disciplineOpenId = AppConfig.SUBJECT_OPENID
        addSubscription(apiStores().homeBanner, object : HttpParseSubscriber<Any>(activity) {
            override fun onGetDataSuccess(t: Any) {
                val data = GsonUtil.GsonToBeansList<BannerHomeBean>(
                    GsonUtil.toJson(t),
                    BannerHomeBean::class.java
                ).firstOrNull()
                // A reply is dropped when the view is gone, the discipline or generation moved on
                // since the request, or the selected subject passes SubjectPolicy.isPmp.
                if (!this@HomeNewFragment.isAdded || this@HomeNewFragment.view == null ||
                    generation != homeContentGeneration ||
                    disciplineOpenId != AppConfig.SUBJECT_OPENID ||
                    SubjectPolicy.isPmp(viewModel.localSubject.value)
                ) return
                homeBanner = data
                // Recording the generation marks the bean as belonging to the content currently
                // shown. refreshHomePromotions requires this match.
                homeBannerGeneration = generation
                refreshHomePromotions()
            }
        })
    }

    private var listOfknowledge: List<Layer>? = null
    /**
     * Recomputes progress for the cached layers on every resume, with isRefresh set. The equity
     * entry is re-requested too.
     */
    override fun onResume() {
        super.onResume()
        listOfknowledge?.let { refreshKnowledgeProgress(it, true) }
        requestEquityCardUrl()
    }

    /**
     * Bumping both counters makes every pending network and progress callback discard its result.
     * Clearing the identity makes the next progress load clear the list first.
     */
    override fun onDestroyView() {
        homeContentGeneration += 1
        chapterProgressGeneration += 1
        chapterProgressIdentity = null
        super.onDestroyView()
    }

    /**
     * Incremented on each progress request. Only the latest request may write to the layers and
     * the list.
     */
    private var chapterProgressGeneration = 0
    /**
     * User openId, session generation, discipline and subject whose progress is currently
     * displayed.
     */
    private var chapterProgressIdentity: List<String>? = null

    /**
     * Reads a stored practice position for every child layer off the main thread, then writes the
     * positions into the layers and rebuilds the list. The top-level layers get no position of
     * their own.
     */
    private fun refreshKnowledgeProgress(data: List<Layer>, isRefresh: Boolean = false) {
        val context = activity ?: return
        val session = UserInfo.getSessionSnapshot(context)
        val subjectOpenId = AppConfig.MAJOR_OPENID
        val disciplineOpenId = AppConfig.SUBJECT_OPENID
        val generation = ++chapterProgressGeneration
        val identity = listOf(session.openId, session.generation.toString(), disciplineOpenId, subjectOpenId)
        val layers = data.flatMap { parent -> parent.childLayers.orEmpty() }
        // When the user, session, discipline or subject differs from what is displayed, the list
        // is emptied at once. This keeps the previous context's progress off screen while the new
        // one loads.
        if (chapterProgressIdentity != identity) setKnowledgeData(emptyList(), isRefresh)
        // Each layer's lookup is wrapped in runCatching, so one failing layer is kept as a failure
        // instead of aborting the others. With duplicate layer ids, associate keeps the last
        // result.
        PracticeV2Sync.io.execute {
            val results = layers.associate { layer ->
                layer.layersOpenId to runCatching {
                    val scope = PracticeScope(subjectOpenId, "CHAPTER", "LAYER", layer.layersOpenId)
                    // With no signed-in user, nothing is read from the store. The position comes
                    // from 0 and the layer count clamped at zero.
                    if (session.openId.isBlank()) {
                        PracticeV2Store.PracticePosition(0, layer.layersNum.coerceAtLeast(0))
                    } else {
                        // The legacy chapter data is preserved before the position is read, for
                        // every layer, in the same worker task.
                        PracticeV2Sync.store.preserveChapterLegacy(context, session.openId, scope, disciplineOpenId)
                        PracticeV2Sync.store.chapterPosition(session.openId, subjectOpenId, layer.layersOpenId, layer.layersNum)
                    }
                }
            }
            // Back on the UI thread the results are applied only if nothing changed during the
            // background work: same generation, same session and the same discipline and subject
            // ids.
            context.runOnUiThread {
                val current = UserInfo.getSessionSnapshot(context)
                if (!isAdded || view == null || generation != chapterProgressGeneration ||
                    current.openId != session.openId || current.generation != session.generation ||
                    AppConfig.MAJOR_OPENID != subjectOpenId || AppConfig.SUBJECT_OPENID != disciplineOpenId) return@runOnUiThread
                layers.forEach { layer ->
                    val result = results.getValue(layer.layersOpenId)
                    // A failed lookup leaves no total, resumes at position 0 and is flagged as
                    // unavailable for the adapter.
                    layer.positionTotal = result.getOrNull()?.total
                    layer.resumePosition = result.getOrNull()?.position ?: 0
                    layer.progressUnavailable = result.isFailure
                }
                chapterProgressIdentity = identity
                // The top-level list is passed on. Its child layers are the objects that were just
                // updated.
                setKnowledgeData(data, isRefresh)
            }
        }
    }

    /**
     * Runs on every start, so the home banner is fetched again and each listener below replaces
     * the one set by the previous start.
     */
    override fun onStart() {
        super.onStart()
        getHomeBanner()
        val userInfoBean: UserInfoBean? = viewModel.userInfoBean.value
        // Every control has a "_fake" twin in the top bar shown while scrolled to the top. Both
        // twins get the same handler.
        requireView().fghome_subject.setOnClickListener {
            val intent = Intent(activity, SelectDisciplineActivity::class.java)
            intent.putExtra("isHomepage", true)
            activity?.startActivity(intent)
        }
        requireView().fghome_subject_fake.setOnClickListener {
            val intent = Intent(activity, SelectDisciplineActivity::class.java)
            intent.putExtra("isHomepage", true)
            activity?.startActivity(intent)
        }
        requireView().fghome_icon_menu.setOnClickListener {
            if (activity != null) {
                SelectSubjectActivity.instance.start(activity!!)
            }
        }
        requireView().fghome_icon_menu_fake.setOnClickListener {
            if (activity != null) {
                SelectSubjectActivity.instance.start(activity!!)
            }
        }
        // Each entry logs a click event with the tab name, then opens its screen for a signed-in
        // user and the login screen otherwise.
        requireView().fghome_lnzt.setOnClickListener {
            val map = HashMap<String, String>()
            map["tab_bar"] = "首页"
            map["\$element_content"] = SubjectPolicy.paperTitle(viewModel.localSubject.value)
            DataPointUtils.addSensorsButtonClick(map)
            if (UserInfo.isLogin(activity)) {
                if (activity != null) {
                    HistoryActivity.instance.start(activity!!)
                }
            } else {
                if (activity != null) {
                    LoginActivity_kt.instance.start(activity!!)
                }
            }
        }
        requireView().fghome_scj.setOnClickListener {
            val map = HashMap<String, String>()
            map["tab_bar"] = "首页"
            map["\$element_content"] = "收藏夹"
            DataPointUtils.addSensorsButtonClick(map)
            if (UserInfo.isLogin(activity)) {
                if (activity != null) {
                    CollectActivity.instance.start(activity!!)
                }
            } else {
                if (activity != null) {
                    LoginActivity_kt.instance.start(activity!!)
                }
            }
        }
        requireView().fghome_ctb.setOnClickListener {
            val map = HashMap<String, String>()
            map["tab_bar"] = "首页"
            map["\$element_content"] = "错题本"
            DataPointUtils.addSensorsButtonClick(map)
            if (UserInfo.isLogin(activity)) {
                if (activity != null) {
                    WrongActivity.instance.start(activity!!)
                }
            } else {
                if (activity != null) {
                    LoginActivity_kt.instance.start(activity!!)
                }
            }
        }
        requireView().fghome_stlx.setOnClickListener {
            val map = HashMap<String, String>()
            map["tab_bar"] = "首页"
            map["\$element_content"] = "刷题练习"
            DataPointUtils.addSensorsButtonClick(map)
            if (UserInfo.isLogin(activity)) {
                if (activity != null) {
                    ExerciseActivity.instance.start(activity!!)
                }
                // The process title is set on the shared ExerciseActivity instance after start is
                // called, for signed-in users only.
                ExerciseActivity.instance.setProcessTitle("顺序刷题")
            } else {
                if (activity != null) {
                    LoginActivity_kt.instance.start(activity!!)
                }
            }
        }
        requireView().fghome_mnks.setOnClickListener {
            val map = HashMap<String, String>()
            map["tab_bar"] = "首页"
            map["\$element_content"] = "模拟考试"
            DataPointUtils.addSensorsButtonClick(map)
            if (UserInfo.isLogin(activity)) {
                if (activity != null) {
                    MockPreActivity.instance.start(activity!!)
                }
            } else {
                if (activity != null) {
                    LoginActivity_kt.instance.start(activity!!)
                }
            }
        }
        // 设置刷新监听器
        requireView().swipe_refresh_layout.setOnRefreshListener {
            // Refresh re-requests subjects and banners without bumping the generation. Replies for
            // the same discipline are therefore still accepted, including earlier ones still in
            // flight.
            localDisciplineBean?.let {
                getListOfSubject(it.disciplineOpenId)
                getListOfBanner(localDisciplineBean!!.disciplineOpenId)
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_home_icon).setOnClickListener {
            val map: HashMap<String, String> = HashMap()
            map["tab_bar"] = "首页"
            // The icon is made visible only when homeBanner was non-null, and the same bean feeds
            // the event and the dialog.
            map["popup_window_title"] = homeBanner!!.screenTitle
            map["entrance"] = "首页点击"
            DataPointUtils.addSensorsPopupWindow(map)
            homeBannerDialog("首页点击")
        }
        // At the very top the real bar is hidden and its fake twin shown. Any scroll offset swaps
        // them back.
        requireView().fghome_scrollview.setOnScrollChangeListener { _: View?, _: Int, y: Int, _: Int, _: Int ->
            if (y < 1) {
                requireView().findViewById<View>(R.id.fghome_topbar).visibility = View.INVISIBLE
                requireView().fghome_topbar_fake.visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.fghome_topbar).visibility = View.VISIBLE
                requireView().fghome_topbar_fake.visibility = View.INVISIBLE
            }
        }
        // Banner images are drawn with 16dp rounded corners and full disk caching.
        requireView().fghome_banner.loadImage { _, model, view, _ ->
            val requestOptions = RequestOptions.bitmapTransform(
                RoundedCornersTransformation(
                    DensityUtils.dip2px(activity, 16.0f),
                    0
                )
            ).diskCacheStrategy(DiskCacheStrategy.ALL)
            GlideUtils.loadImage(
                activity,
                (model as Banner).pictureUrl,
                (view as ImageView),
                requestOptions
            )
        }
        requireView().fghome_banner.setOnItemClickListener { _, model, _, _ ->
            val banner = model as Banner
            val map = HashMap<String, String>()
            map["\$element_content"] = banner.bannerTitle.toString()
            map["tab_bar"] = "首页"
            DataPointUtils.addSensorsButtonClick(map)
            // A banner needing login sends a signed-out user to the login screen, along with the
            // link when there is one. Otherwise a non-blank link is routed directly, and a blank
            // one does nothing.
            if (banner.needLogin && !UserInfo.isLogin(activity)) {
                if (!StringUtils.isBlank(banner.linkUrl)) {
                    if (activity != null) {
                        LoginActivity_kt.instance.start(activity!!, banner.linkUrl)
                    }
                } else {
                    if (activity != null) {
                        LoginActivity_kt.instance.start(activity!!)
                    }
                }
            } else {
                if (!StringUtils.isBlank(banner.linkUrl)) {
                    RouterActivity.start(activity, banner.linkUrl)
                }
            }
        }
        requireView().fghome_ksdjs.setOnClickListener { showTimePicker() }
        requireView().fghome_ksdjs_fake.setOnClickListener { showTimePicker() }
        // Auto-play runs from onStart to onStop, where it is stopped again.
        requireView().fghome_banner.startAutoPlay()
    }

    private var homeBanner: BannerHomeBean? = null
    /**
     * Starts at -1 while homeContentGeneration starts at 0, so no bean counts as current until
     * getHomeBanner accepts one.
     */
    private var homeBannerGeneration = -1
    private var homeContentGeneration = 0
    /**
     * Set only by a successful banner reply, and cleared whenever the discipline changes.
     */
    private var bannerDisciplineId: String? = null

    /**
     * Shows the promotion dialog for the current bean. The dialog is skipped for subjects that
     * pass SubjectPolicy.isPmp.
     */
    private fun homeBannerDialog(entrance: String) {
        if (SubjectPolicy.isPmp(viewModel.localSubject.value)) return
        val generation = homeContentGeneration
        val subjectOpenId = AppConfig.MAJOR_OPENID
        // Capturing the bean now means both buttons act on the bean that was shown, even if
        // homeBanner is replaced while the dialog is open.
        val banner = homeBanner!!
        // The icon stays hidden while the dialog is up. Each button calls refreshHomePromotions,
        // which may show it again.
        requireView().iv_home_icon.visibility = View.GONE
        DialogUtils.homeBannerDialog(activity!!, { v: View? ->
            if (!isHomeBannerCurrent(generation, subjectOpenId)) return@homeBannerDialog
            refreshHomePromotions()
            RouterActivity.start(activity!!, banner.screenLinkUrl)
            val map = HashMap<String, String>()
            map["popup_window_title"] = banner.screenTitle
            map["entrance"] = entrance
            map["\$element_content"] = "继续"
            DataPointUtils.addSensorsPopupWindowClick(map)
        }, { v: View? ->
            if (!isHomeBannerCurrent(generation, subjectOpenId)) return@homeBannerDialog
            refreshHomePromotions()
            val map = HashMap<String, String>()
            map["popup_window_title"] = banner.screenTitle
            map["entrance"] = entrance
            map["\$element_content"] = "放弃"
            DataPointUtils.addSensorsPopupWindowClick(map)
        }, banner)
    }

    /**
     * True only while the view exists, no discipline change bumped the generation, the same
     * subject is selected and it does not pass SubjectPolicy.isPmp.
     */
    private fun isHomeBannerCurrent(generation: Int, subjectOpenId: String): Boolean =
        isAdded && view != null &&
            generation == homeContentGeneration &&
            subjectOpenId == AppConfig.MAJOR_OPENID &&
            !SubjectPolicy.isPmp(viewModel.localSubject.value)

    /**
     * Opens a bottom date picker and saves the chosen exam date under the same "time" key that
     * initData reads.
     */
    fun showTimePicker() {
        val timePickerDialog = if (activity != null) Dialog(
            requireActivity(),
            R.style.NormalDialogStyle
        ) else null
        val menuTimeView = View.inflate(activity, R.layout.dialog_date_picker, null)
        val tv_cancel = menuTimeView.findViewById<TextView>(R.id.dialog_cancel)
        val tv_ok = menuTimeView.findViewById<TextView>(R.id.dialog_confirm)
        val datePickerView = menuTimeView.findViewById<DatePickerView>(R.id.datePickerView)

        // 获取当地时间
        var currentYear = ""
        val dateFormat = SimpleDateFormat("yyyy")
        currentYear = dateFormat.format(Date(System.currentTimeMillis()))
        val format = SimpleDateFormat("yyyy-MM-dd")
        val currentDate = format.format(Date(System.currentTimeMillis()))
        // The selectable range runs from January 1 of the current year to December 31 five years
        // later, and today is preselected.
        val targetYear = currentYear.toInt() + 5
        val startDate = "$currentYear-01-01"
        val endDate = "$targetYear-12-31"
        datePickerView.setDate(startDate, endDate, currentDate)

        tv_cancel.setOnClickListener {
            timePickerDialog?.dismiss()
        }
        tv_ok.setOnClickListener {
            datePickerView.dateString
            // When no date is available the text is left unchanged and nothing is stored; the
            // dialog still closes.
            val originalDate = datePickerView.dateLong

            if (originalDate != null) {
                activity?.let { SpStore.getLocalCountDown(it) }?.put("time", originalDate.toLong())
                // Same day arithmetic as initData, counted from the midnight of the date the
                // picker was opened.
                val dayLeft = (originalDate - SimpleDateFormat("yyyy-MM-dd").parse(currentDate).time) / (1000 * 60 * 60 * 24)
                val dayLeftText = getDayLeftText(dayLeft)
                requireView().fghome_ksdjs_fake.text = dayLeftText
                requireView().fghome_ksdjs.text = dayLeftText
            }
            timePickerDialog?.dismiss()
        }
        timePickerDialog?.setContentView(menuTimeView)
        //获取dialog的窗口
        val dialogWindow = timePickerDialog?.window
        //获取窗口属性
        val lp = dialogWindow!!.attributes
        // Full-width window, as tall as its content and anchored to the bottom edge.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        //设置窗口显示在底部
        lp.gravity = Gravity.BOTTOM
        //将属性设置给窗口
        dialogWindow.attributes = lp
        //显示时间选择器
        timePickerDialog!!.show()
    }

    //处理距离考试时间内容的样式：
    fun getDayLeftText(dayLeft: Long): SpannableString {
        // Color and bold cover only the digits. For 12 the spans run from 4, the length of the
        // prefix, to 6. A negative count such as -3 includes the minus sign.
        val spannableString = SpannableString("距考试 $dayLeft 天")

        // 设置字体颜色
        val colorSpan = ForegroundColorSpan(Color.parseColor("#2C3435"))
        val styleSpan = StyleSpan(Typeface.BOLD)
        spannableString.setSpan(
            colorSpan,
            "距考试 ".length,
            "距考试 ".length + dayLeft.toString().length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            styleSpan,
            "距考试 ".length,
            "距考试 ".length + dayLeft.toString().length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    override fun onStop() {
        super.onStop()
        requireView().fghome_banner.stopAutoPlay()
    }

    /**
     * One adapter feeds both the real and the fake tab row. Each RecyclerView gets its own
     * LayoutManager, because a LayoutManager cannot be attached to two views.
     */
    private fun setTabsData(listOfMajor: List<Subject>) {
        val layoutManager: LinearLayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        val adapter = HomepageTabAdapter(
            requireView().fghome_tabs,
            listOfMajor,
            R.layout.item_fghome_tabs,
            this,
            0
        )
        requireView().fghome_tabs.layoutManager = layoutManager
        requireView().fghome_tabs.adapter = adapter
        val lm = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().fghome_tabs_fake.layoutManager = lm
        requireView().fghome_tabs_fake.adapter = adapter
    }

    private var listOfSubject: List<Subject>? = null
    /**
     * Builds a new adapter and layout manager on every call instead of updating the existing list.
     */
    private fun setKnowledgeData(listOfknowledge: List<Layer>, isRefresh: Boolean = false) {
        val layoutManager = LinearLayoutManager(activity)
        val adapter = HomepageKnowledgeAdapter_l0(
            requireView().fghome_knowledge,
            listOfknowledge,
            R.layout.item_fghome_knowledge
        )
        requireView().fghome_knowledge.layoutManager = layoutManager
        requireView().fghome_knowledge.adapter = adapter
    }

    private var subjectListDisciplineId: String? = null

    /**
     * Turns the spinner on, then stores the discipline's subjects unless the reply has gone stale.
     */
    private fun getListOfSubject(disciplineOpenId: String) {
        val generation = homeContentGeneration
        requireView().swipe_refresh_layout.isRefreshing = true
        addSubscription(
            apiStores().getSubjectList(disciplineOpenId),
            object : HttpParseSubscriber<Any>(activity) {
                override fun onGetDataSuccess(obj: Any) {
                    if (!this@HomeNewFragment.isAdded || this@HomeNewFragment.view == null ||
                        generation != homeContentGeneration ||
                        disciplineOpenId != AppConfig.SUBJECT_OPENID
                    ) return
                    val subjects = GsonUtil.GsonToBeansList(
                        GsonUtil.toJson(obj),
                        Subject::class.java
                    )
                    // The id must be set before the value. The listOfSubject observer rejects any
                    // list whose id does not match the current discipline.
                    subjectListDisciplineId = disciplineOpenId
                    viewModel.listOfSubject.value = subjects
                    requireView().swipe_refresh_layout?.isRefreshing = false
                }

                // A failed, stale or dropped reply also ends the refresh, unless a later
                // discipline's request has taken the spinner over.
                override fun onFinish() {
                    super.onFinish()
                    if (generation == homeContentGeneration) this@HomeNewFragment.view?.swipe_refresh_layout?.isRefreshing = false
                }
            })
    }

    private var listOfBanner: List<Banner>? = null
    private fun getLayer(majorId: String, type: String) {
        // Captures the session so a reply fetched for a user who has since signed out or switched
        // is dropped. Nothing is requested when no activity is attached.
        val session = UserInfo.getSessionSnapshot(activity ?: return)
        addSubscription(
            apiStores().getLayer(majorId, type),
            object : HttpParseSubscriber<Any>(activity) {
                override fun onGetDataSuccess(obj: Any) {
                    val current = UserInfo.getSessionSnapshot(activity ?: return)
                    if (!this@HomeNewFragment.isAdded || this@HomeNewFragment.view == null ||
                        session.openId != current.openId ||
                        session.generation != current.generation ||
                        majorId != AppConfig.MAJOR_OPENID
                    ) return
                    val listOfKnowledge = GsonUtil.GsonToBeansList(GsonUtil.toJson(obj), Layer::class.java)
                    viewModel.setKnowledge(listOfKnowledge)
                }
            })
    }

    private var listOfDisciplineBean: List<Discipline>? = null
    /**
     * The reply is stored and published as is. The discipline observer then restores the saved
     * selection.
     */
    private fun getListOfDiscipline() {
        addSubscription(
            apiStores().getDisciplineList(),
            object : HttpParseSubscriber<Any>(activity) {
                override fun onGetDataSuccess(obj: Any) {
                    val disciplines = GsonUtil.GsonToBeansList(
                        GsonUtil.toJson(obj),
                        Discipline::class.java
                    )
                    listOfDisciplineBean = disciplines
                    viewModel.listOfDiscipline.value = disciplines
                }
            })
    }

    /**
     * Fetches the carousel banners for a discipline; the type defaults to the home page.
     */
    private fun getListOfBanner(disciplineOpenId: String, requestType: String = "HOME_PAGE") {
        val generation = homeContentGeneration
        addSubscription(
            apiStores().getBannerList(disciplineOpenId, requestType),
            object : HttpParseSubscriber<Any>(activity) {
                override fun onGetDataSuccess(obj: Any) {
                    if (!this@HomeNewFragment.isAdded || this@HomeNewFragment.view == null ||
                        generation != homeContentGeneration ||
                        disciplineOpenId != AppConfig.SUBJECT_OPENID
                    ) return
                    listOfBanner = GsonUtil.GsonToBeansList(GsonUtil.toJson(obj), Banner::class.java)
                    // Marks the banners as belonging to this discipline, which
                    // refreshHomePromotions requires before it shows them.
                    bannerDisciplineId = disciplineOpenId
                    refreshHomePromotions()
                }
            })
    }

    // 定义一个辅助函数来将数字转换为中文数字
    private fun convertToChineseNumber(number: Int): String {
        // Digits are processed from the lowest up, and each position takes the unit at its index.
        // The table covers up to 17 digits.
        val units = arrayOf("", "十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千", "万", "十", "百", "千", "亿")
        val chineseDigits = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
        // Any negative number skips the loop and returns an empty string.
        if (number == 0) return "零"
        var chineseNumber = ""
        var unitIndex = 0
        // A run of zero digits writes at most one zero, and only when a non-zero lower digit was
        // already written. So trailing zeros write nothing. For 105 this gives 五, then 零五, then
        // 一百零五. For 20 it gives 二十.
        var zeroFlag = true
        var num = number
        while (num > 0) {
            val digit = num % 10
            if (digit == 0) {
                if (!zeroFlag) {
                    chineseNumber = chineseDigits[digit] + chineseNumber
                    zeroFlag = true
                }
            } else {
                chineseNumber = chineseDigits[digit] + units[unitIndex] + chineseNumber
                zeroFlag = false
            }
            num /= 10
            unitIndex++
        }
        return chineseNumber
    }

    // 判断当前账号是否存在权益卡
    fun requestEquityCardStatus(canShowPurchaseEntry: Boolean) {
        // A signed-out user always loses the stored card flag and the tip. A signed-in user's flag
        // follows the reply's "open" value.
        if (UserInfo.isLogin(activity)) {
            addSubscription(
                apiStores().equityCardStatus(
                    UserInfo.getUserInfo(activity).openid
                ),
                object : HttpParseSubscriber<Any>(activity) {
                    override fun onGetDataSuccess(obj: Any) {
                        val equityString = GsonUtil.toJson(obj)
                        val equity = GsonUtil.getMap(equityString)
                        val equityCard =
                            equity.getOrDefault("open", false) as Boolean
                        if (equityCard) {
                            EquityCardManager.saveUserOpenEquityCard()
                        } else {
                            EquityCardManager.deleteUserOpenEquityCard()
                            requireView().iv_tip_vip.visibility = View.GONE
                        }
                    }
                })
        } else {
            EquityCardManager.deleteUserOpenEquityCard()
            requireView().iv_tip_vip.visibility = View.GONE
        }
    }

    // 获取权益卡购买地址
    private fun requestEquityCardUrl() {
        // The tip stays hidden until a signed-in user's reply reports "open" as true.
        requireView().iv_tip_vip.visibility = View.GONE
        if (UserInfo.isLogin(activity)) {
            addSubscription(
                apiStores().equityCardBuyUrl(
                    UserInfo.getUserInfo(activity).openid
                ),
                object : HttpParseSubscriber<Any>(activity) {
                    override fun onGetDataSuccess(obj: Any) {
                        val equityCard = GsonUtil.toJson(obj)
                        val equity = GsonUtil.getMap(equityCard)
                        requireView().iv_tip_vip.visibility =
                            if (equity.getOrDefault("open", false) as Boolean) View.VISIBLE else View.GONE
                    }
                })
        } else {
            EquityCardManager.deleteUserOpenEquityCard()
            requireView().iv_tip_vip.visibility = View.GONE
        }
        // Rebound on each call. A tap re-requests the purchase link instead of reusing an earlier
        // reply.
        requireView().iv_tip_vip.setOnClickListener { v: View? -> requestBuyEquityCard() }
    }

    // 展示权益卡信息
    fun showOnceEquityCard(price: String) {
        // The flag in sp limits the dialog to one showing until initData resets it.
        if (!sp.getBoolean("SHOW_EQUITY_CARD_STATUS", false)) {
            sp.put("SHOW_EQUITY_CARD_STATUS", true)
            DialogUtils.showOnceEquityCard(activity!!, price
            ) { requestBuyEquityCard() }
        }
    }

    // 获取权益卡购买地址
    private fun requestBuyEquityCard() {
        // Nothing happens for a signed-out user or a reply whose "open" is false.
        if (UserInfo.isLogin(activity)) {
            addSubscription(
                apiStores().equityCardBuyUrl(
                    UserInfo.getUserInfo(
                        activity
                    ).openid
                ),
                object : HttpParseSubscriber<Any>(activity) {
                    override fun onGetDataSuccess(obj: Any) {
                        val equityCard = GsonUtil.toJson(obj)
                        val equity = GsonUtil.getMap(equityCard)
                        if (equity.getOrDefault("open", false) as Boolean) {
                            RouterActivity.start(
                                activity,
                                if (equity["data"] is String) (equity["data"] as String).replace(
                                    "\\",
                                    ""
                                ) else ""
                            )
                        }
                    }
                })
        }
    }
}
