/*
 * Runs the paged practice screen for one subject or one chapter layer. Startup preserves legacy
 * answers and looks up a saved local run on the io executor, then pages the manifest by cursor,
 * and showManifest installs the run's manifest and stored answers; each page selection loads its
 * body batch from the cache and the server, while answers are written through the store with
 * results applied on the UI thread. The integer generation guards this: async steps capture it and
 * drop their result once it changes, and it grows on a new round and on destroy. The top-level
 * functions hold the pure rules for selection, option styling, the primary button and
 * auto-advance.
 */
package me.obnonia.rk.practice

import android.app.Dialog
import android.graphics.Color
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import me.obnonia.rk.R
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.baseapp.UserInfo
import me.obnonia.rk.bean.engbeans.ExerciseType
import me.obnonia.rk.bean.engbeans.WrongFeedback
import me.obnonia.rk.util.ADManager
import me.obnonia.rk.util.AdvertTimeManager
import me.obnonia.rk.util.EquityCardManager
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.StudyStatisticsManager

/**
 * A multiple choice toggles the tapped code and keeps the result sorted without duplicates:
 * previous "CA" with "B" gives "ABC", and "ABC" with "B" tapped again gives "AC"; a single choice
 * just replaces the previous value.
 */
fun practiceSelectedAnswer(previous: String, code: String, multiple: Boolean): String =
    if (!multiple) code
    else (if (code in previous) previous.replace(code, "") else previous + code)
        .toSet().sorted().joinToString("")

/**
 * Once revealed, every correct option shows CORRECT whether selected or not, and only a selected
 * incorrect option shows WRONG; so selected=true, correct=false gives SELECTED before reveal and
 * WRONG after.
 */
fun practiceOptionState(selected: Boolean, correct: Boolean, revealed: Boolean): String = when {
    revealed && correct -> "CORRECT"
    revealed && selected -> "WRONG"
    selected -> "SELECTED"
    else -> "NORMAL"
}

fun practicePrimaryState(
    answer: String,
    submitted: Boolean,
    recite: Boolean,
    canAnswer: Boolean,
    last: Boolean,
    saving: Boolean,
    failed: Boolean,
): Pair<String, Boolean> {
    // A question counts as revealed once submitted, in recite mode, or when it cannot be answered;
    // the button then only advances, labelled 完成 on the last item.
    val revealed = submitted || recite || !canAnswer
    // Enabled needs no save in progress and no failure, plus either a revealed page or a non-blank
    // answer: an unsubmitted page with a blank answer yields (提交答案, false).
    return (if (revealed) {
        if (last) "完成" else "下一题"
    } else {
        "提交答案"
    }) to (!saving && !failed && (revealed || answer.isNotBlank()))
}

/**
 * Only a correct, non-recite answer of the listed types advances, and never from the last item:
 * with total 10, index 8 qualifies, index 9 does not, and -1 never does.
 */
fun practiceAutoAdvanceEligible(type: String, result: String?, recite: Boolean, index: Int, total: Int): Boolean =
    !recite && result == "CORRECT" && index in 0 until total - 1 &&
        type in setOf("SINGLE_CHOICE", "MATERIAL_SINGLE_CHOICE", "DETERMINE", "COMPREHENSIVE_KNOWLEDGE")

/** The analysis panel's images load only while its page is the one shown. */
internal typealias AnalysisImagesVisible = QuestionHolderBindPageCheck

/**
 * Sequential and chapter practice on the local (protocol 1) path: the manifest and question bodies
 * come from the server, answers and the cursor are kept in [PracticeV2Store].
 */
class SequentialPracticeV2Activity : BaseActivity() {
    lateinit var store: PracticeV2Store
    val gson = Gson()
    lateinit var owner: String
    lateinit var subject: String
    private lateinit var discipline: String
    lateinit var scope: PracticeScope
    /**
     * Screen generation: async work captures it and ignores its result once it differs; it only
     * grows, on a new round and in onDestroy.
     */
    var generation = 0
    var run: PracticeRun? = null
    var manifest: PracticeManifest? = null
    lateinit var pager: ViewPager2
    lateinit var primary: TextView
    lateinit var collectButton: TextView
    private lateinit var status: TextView
    private lateinit var progress: TextView
    private val questions = QuestionAdapter()
    /**
     * Saved answers keyed by exerciseOpenId, replaced wholesale in showManifest and per id after
     * each save.
     */
    val answers = mutableMapOf<String, PracticeAnswer>()
    /**
     * Recomputed on every read as the ids whose stored answer is submitted, so it follows answers
     * without separate bookkeeping.
     */
    val answered: Set<String> get() = answers.filterValues { it.submitted }.keys
    /**
     * Latest known bodies per exercise from the cache or the server; presented holds the body a
     * page actually showed, which can be an older revision. Both are trimmed by trimMemory and
     * cleared on a new round.
     */
    val content = mutableMapOf<String, PracticeContent>()
    val presented = mutableMapOf<String, PracticeContent?>()
    /**
     * Value last handed to save per exercise; an entry is removed only when the save of that same
     * value returns, so a newer edit outlives an older write.
     */
    val pendingEdits = mutableMapOf<String, String>()
    /**
     * Exercises with a submission in flight; another submit for the same id is dropped until the
     * first returns.
     */
    val pendingSubmits = mutableSetOf<String>()
    /**
     * Exercises whose body is being switched to a newer revision; answering is blocked while an id
     * is here.
     */
    val switching = mutableSetOf<String>()
    /**
     * Batch starts whose load failed; a page without a body in such a batch reads as failed rather
     * than loading.
     */
    val failed = mutableSetOf<Int>()
    val failedEpoch = mutableMapOf<Int, Long>()
    /**
     * loading holds batch starts with a load under way; waitingBatches holds those whose cache
     * read has not reached the UI thread yet. finishBatch clears both.
     */
    val loading = mutableSetOf<Int>()
    val waitingBatches = mutableSetOf<Int>()
    val bodySubscriptions = CompositeDisposable()
    val validation = PracticeValidation()
    /**
     * Set when a user-facing batch load starts; while true, status-bar taps are ignored.
     */
    var validating = false
    var ready = false
    /**
     * A new round was requested but waits until writesInFlight is zero and no run is being
     * created.
     */
    var pendingRestart = false
    var creatingNewRun = false
    /**
     * Keeps a save-failure message from being cleared on page change.
     */
    var saveFailed = false
    var recite = false
    var foreground = false
    var writesInFlight = 0
    /**
     * collectionStates overrides a body's collected flag after a toggle in this screen;
     * collectionVersions is snapshotted per id for every batch request.
     */
    val collectionVersions = mutableMapOf<String, Long>()
    val collectionStates = mutableMapOf<String, Boolean>()
    /**
     * Action of the primary button, installed by the current page's bind and reset to
     * EmptySubmitAction on each page selection.
     */
    var primaryClick: () -> Unit = EmptySubmitAction
    var refreshPrimary: (() -> Unit)? = null
    internal lateinit var autoAdvance: PracticeAutoAdvance
    private var legacyValues: Map<String, List<String>> = emptyMap()
    /**
     * One-shot pending retry: showStatus moves it into statusAction, which a status-bar tap runs.
     */
    private var retryAction: (() -> Unit)? = null
    private var statusAction: (() -> Unit)? = null
    /**
     * Set once the entry-ad decision is made, whether or not an ad is shown.
     */
    private var enterAdShown = false

    override fun getLayoutId(): Int = R.layout.activity_sequential_practice_v2

    /**
     * Every lateinit field is assigned here before start, since start and its callbacks read them;
     * a failed owner binding or a blank owner or subject finishes the screen first.
     */
    override fun initData() {
        if (!PracticePreferences.bindOwner(this)) { finish(); return }
        owner = PracticePreferences.ownerFor(this)
        subject = intent.getStringExtra("subject").orEmpty()
        discipline = intent.getStringExtra("discipline").orEmpty()
        if (owner.isBlank() || subject.isBlank()) { finish(); return }
        val layer = intent.getStringExtra("layerOpenId")?.takeIf { it.isNotBlank() }
        // Without a layer the run covers the whole subject; with one it is scoped to that chapter
        // layer.
        scope = if (layer == null) PracticeScope(subject) else PracticeScope(subject, "CHAPTER", "LAYER", layer)
        store = PracticeV2Sync.store
        pager = findViewById(R.id.practice_pager)
        primary = findViewById(R.id.practice_primary)
        collectButton = findViewById(R.id.practice_collect)
        status = findViewById(R.id.practice_status)
        progress = findViewById(R.id.practice_progress)
        findViewById<TextView>(R.id.practice_title).text = if (layer == null) "顺序练习" else "章节练习"
        findViewById<View>(R.id.practice_back).setOnClickListener { finish() }
        findViewById<View>(R.id.practice_card).setOnClickListener { showCard() }
        findViewById<View>(R.id.practice_feedback).setOnClickListener { showFeedback() }
        // Toggling recite cancels any pending auto-advance and rebinds every page, because the
        // revealed state depends on recite.
        findViewById<TextView>(R.id.practice_recite).let { mode ->
            mode.setOnClickListener { autoAdvance.cancel(); recite = !recite; mode.text = if (recite) "刷题模式" else "背题模式"; questions.notifyDataSetChanged() }
        }
        primary.setOnClickListener { primaryClick() }
        // Status taps are ignored while a user-facing batch load or a new round is under way.
        status.setOnClickListener { if (!validating && !creatingNewRun) statusAction?.invoke() }
        // Auto-advance is posted on the pager's handler so that cancel can remove the same
        // runnable.
        autoAdvance = PracticeAutoAdvance({ task, delay -> pager.postDelayed(task, delay) }, { pager.removeCallbacks(it) })
        // The item animator is removed next, so notifyItemChanged rebinds a page without change
        // animations.
        pager.adapter = questions
        (pager.getChildAt(0) as RecyclerView).itemAnimator = null
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = select(position)
        })
        applyPrimary("提交答案", false)
        start()
    }

    /** Keeps the old answers, then loads the manifest for the saved run (if any). */
    private fun start() {
        val captured = generation
        showStatus("正在加载题目…")
        PracticeV2Sync.io.execute {
            // Subject and chapter practice preserve legacy answers through separate store calls;
            // any exception leads to the storage-failure retry.
            try {
                if (scope.layerOpenId == null) store.preserveLegacy(this, owner, discipline, subject)
                else store.preserveChapterLegacy(this, owner, scope, discipline)
                val previous = store.localRun(owner, scope)
                // previous may be null; the loaded manifest then gets a freshly created run.
                runOnUiThread { if (valid() && captured == generation) loadManifest(false, previous) }
            } catch (e: Exception) {
                runOnUiThread { if (valid()) storageFailure() }
            }
        }
    }

    /**
     * Pages the manifest: each chunk's items are appended to those gathered so far and the next
     * cursor is requested recursively. A first chunk of 50 items with cursor c1 leads to a call
     * with c1 and those 50; a second chunk of 30 without a cursor completes an 80-item manifest. A
     * repeated cursor or an empty chunk ends as incomplete instead of looping.
     */
    private fun loadManifest(newRound: Boolean, previousRun: PracticeRun?, cursor: String? = null, items: List<PracticeManifestItem> = emptyList()) {
        val captured = generation
        // While a new round is paged in, creatingNewRun blocks answering and status taps.
        creatingNewRun = newRound
        val request = if (cursor == null) scope.localRequest() else scope.localRequest() + ("cursor" to cursor)
        addSubscription(apiStores().practiceLocalManifest(request), PracticeRequestCallback(this, captured, { json ->
            val part = gson.fromJson(json, PracticeManifest::class.java)
            val data = part.copy(items = items + part.items)
            when {
                part.nextCursor == null -> ManifestLoadedCallback(captured, this, newRound, previousRun)(data)
                part.nextCursor != cursor && part.items.isNotEmpty() -> loadManifest(newRound, previousRun, part.nextCursor, data.items)
                else -> manifestIncomplete(newRound, previousRun)
            }
        }, { manifestIncomplete(newRound, previousRun) }, false))
    }

    private fun manifestIncomplete(newRound: Boolean, previousRun: PracticeRun?) {
        // The incomplete round is not restarted automatically after writes finish; the retry
        // restarts paging from the first chunk with the same round flags.
        pendingRestart = false
        retryAction = { loadManifest(newRound, previousRun) }
        // retryAction must be set first, because the callback's retry status moves it into
        // statusAction.
        ManifestIncompleteCallback(this)()
    }

    private fun startNewRound() {
        // With writes in flight or a run already being created only the flag is set; save calls
        // this again when its last write returns.
        autoAdvance.cancel()
        pendingRestart = true
        if (writesInFlight == 0 && !creatingNewRun) loadManifest(true, run)
    }

    /**
     * Also false once another account is the current owner, so every callback that checks it stops
     * touching the screen.
     */
    fun valid(): Boolean = !isFinishing && !isDestroyed && PracticePreferences.isCurrentOwner(this)

    fun toast(text: String) = showToast(text)

    fun storageFailure() {
        toast("无法读取或保存做题记录，请检查存储空间后重试")
        // Without a manifest the retry repeats the whole start; otherwise it clears the failure
        // flag and message and revalidates the current batch.
        retryAction = { saveFailed = false; showStatus(""); if (manifest == null) start() else ValidateAndEnsureBatch(this, pager.currentItem)() }
        showStatus("做题记录读写失败，点击重试", true)
    }

    fun showStatus(text: String, retry: Boolean = false) {
        // A retry status takes the pending retryAction or, with none, revalidates the current
        // batch; retryAction is cleared either way, so each pending retry serves one status.
        statusAction = if (retry) retryAction ?: ValidateAndEnsureBatch(this, pager.currentItem) else null
        retryAction = null
        status.text = text
        status.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    /** Shows the run's own manifest (a resumed run keeps the order it started with) with its saved answers. */
    fun showManifest(data: PracticeManifest) {
        // Only an installed run is shown; the store is read on the io executor and the result
        // applied on the UI thread.
        val active = run ?: return
        val captured = generation
        PracticeV2Sync.io.execute {
            try {
                // A resumed run keeps its own manifest: if its manifestId differs, the stored
                // manifest is used, and a missing one throws into the storage-failure path.
                val shown = if (active.manifestId == data.manifestId) data else checkNotNull(store.manifest(owner, active.manifestId))
                val saved = store.localAnswers(owner, active.runId)
                // Legacy values are optional; a read failure only leaves out the old-answer hints.
                val legacy = runCatching { store.scopeLegacyValues(owner, scope) }.getOrDefault(emptyMap())
                runOnUiThread {
                    // Dropped if the screen moved on or another run was installed meanwhile.
                    if (!valid() || captured != generation || run?.runId != active.runId) return@runOnUiThread
                    manifest = shown; legacyValues = legacy; ready = true
                    answers.clear(); answers.putAll(saved)
                    // Starts at the run's saved exercise, or at 0 when it is not in this manifest
                    // (-1 is coerced).
                    val index = shown.items.indexOfFirst { it.exerciseOpenId == active.currentExerciseId }.coerceAtLeast(0)
                    questions.notifyDataSetChanged()
                    showStatus("")
                    // Setting the page the pager already shows fires no page-selected callback, so
                    // select is called directly.
                    if (pager.currentItem != index) pager.setCurrentItem(index, false) else select(index)
                }
            } catch (e: Exception) {
                runOnUiThread { if (valid() && captured == generation) storageFailure() }
            }
        }
    }

    private fun select(position: Int) {
        val data = manifest ?: return
        val active = run ?: return
        val item = data.items.getOrNull(position) ?: return
        progress.text = "${position + 1}/${data.total}"
        // A failure or pending-restart message stays visible across page changes.
        if (!saveFailed && !pendingRestart) showStatus("")
        // The primary button is reset and disabled until this page's bind installs its own action.
        primaryClick = EmptySubmitAction
        refreshPrimary = null
        primary.isEnabled = false
        refreshQuestion(item.exerciseOpenId)
        ensureBatch(position)
        // The cursor is saved only for a run that belongs to this manifest and only when the
        // exercise changes; the in-memory run is updated at once and the write queued on the io
        // executor.
        if (active.manifestId == data.manifestId && active.currentExerciseId != item.exerciseOpenId) {
            run = active.copy(currentExerciseId = item.exerciseOpenId)
            PracticeV2Sync.io.execute { store.localCursor(owner, scope, active, item.exerciseOpenId) }
        }
    }

    fun refreshQuestion(id: String) {
        // Ids not in the manifest are ignored; validity and bounds are checked again when the
        // posted rebind runs, since the manifest can change in between.
        val index = manifest?.items?.indexOfFirst { it.exerciseOpenId == id } ?: -1
        if (index >= 0) pager.post { if (valid() && index < questions.itemCount) questions.notifyItemChanged(index) }
    }

    fun refreshQuestions(ids: List<String>) = ids.forEach(::refreshQuestion)

    fun ensureBatch(position: Int) = loadBatch(position, false)

    /** Reads the batch of [position] from the cache first, then (re)validates it against the server. */
    private fun loadBatch(position: Int, prefetch: Boolean) {
        val data = manifest ?: return
        val active = run ?: return
        if (position !in data.items.indices) return
        val size = PracticeV2Paging.BODY_BATCH_SIZE
        // Rounds down to the batch start: with a size of 20, position 47 gives start 40.
        val start = position / size * size
        // The key combines run, manifest and batch start, so requests of different runs or
        // manifests stay apart.
        val key = "${active.runId}:${data.manifestId}:$start"
        // A batch already loading is not requested again; a user-facing call promotes the existing
        // key in the HTTP budget instead.
        if (start in loading) { if (!prefetch) PracticeHttpBudget.INSTANCE.promote(key); return }
        val ids = PracticeV2Paging.batchIds(data.items, position, size)
        // validation decides from whether every body of the batch is already complete in memory;
        // when it says no, nothing is loaded.
        if (!validation.needs(start, ids.all { PracticeRevisionPolicy.cachedComplete(content[it]) })) return
        // Both markers are set before the cache read, so a second call for this batch returns
        // early.
        loading += start; waitingBatches += start
        if (!prefetch) validating = true
        val captured = generation
        // Only bodies not in memory are read from the cache; a cache read error counts as no
        // cached bodies.
        val absent = ids.filter { content[it] == null }
        PracticeV2Sync.io.execute {
            val cached = runCatching { absent.mapNotNull { store.content(owner, data.manifestId, it) } }.getOrDefault(emptyList())
            val cacheGeneration = store.cacheGeneration()
            runOnUiThread {
                // remove fails if finishBatch or a new round cleared the marker, which drops this
                // stale cache result.
                if (!valid() || captured != generation || !waitingBatches.remove(start)) return@runOnUiThread
                // Complete cached bodies fill memory only where no body arrived meanwhile.
                cached.filter { PracticeRevisionPolicy.cachedComplete(it) }.forEach { content.getOrPut(it.exerciseOpenId) { it } }
                refreshQuestions(cached.map { it.exerciseOpenId })
                val missing = ids.filter { !PracticeRevisionPolicy.cachedComplete(content[it]) }
                // The request names every id of the batch, not only the missing ones.
                val body = scope.localRequest() + mapOf("manifestId" to data.manifestId, "exerciseOpenIds" to ids)
                // The callbacks receive the collection versions, cache generation, screen
                // generation and validation epoch as they stand at request time.
                val callback = PracticeRequestCallback(this, captured,
                    BatchLoadSuccess(this, ids, ids.associateWith { collectionVersions[it] ?: 0L }, data, cacheGeneration, captured, start, validation.epoch, missing, size, ids, position, prefetch),
                    BatchLoadFailure(this, start, validation.epoch, size, ids), true)
                // The read goes through PracticeReadFlights under the batch key, runs on the
                // RxJava io scheduler and delivers on the main thread; prefetches carry their own
                // tag.
                bodySubscriptions.add(PracticeReadFlights.share(key, PracticeRequestSource(apiStores().practiceLocalContent(body, key, if (prefetch) "prefetch" else null)))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(callback))
            }
        }
    }

    fun finishBatch(start: Int) { loading -= start; waitingBatches -= start }

    /** Keeps bodies of the current batch and its neighbours in memory; the rest stay in the cache. */
    fun trimMemory(current: Int, size: Int) {
        // Keeps bodies within one batch of the current one: with size 20 and current 47, batch 2
        // keeps indexes 20 through 79 and drops the rest from content and presented.
        val batch = current / size
        manifest?.items?.forEachIndexed { index, item ->
            if (index / size !in batch - 1..batch + 1) { content.remove(item.exerciseOpenId); presented.remove(item.exerciseOpenId) }
        }
    }

    /** After a batch the user waited for, the next batch is fetched in the background lane. */
    fun prefetch(position: Int, prefetch: Boolean) {
        // prefetch true means the finished load was itself a prefetch, so no further batch is
        // chained.
        val data = manifest ?: return
        // Start of the following batch: with size 20, position 47 gives 60; nothing is fetched
        // past the last item.
        val next = (position / PracticeV2Paging.BODY_BATCH_SIZE + 1) * PracticeV2Paging.BODY_BATCH_SIZE
        if (!prefetch && next < data.items.size) loadBatch(next, true)
    }

    /** The entry interstitial, at most once per screen. */
    fun showEnterAd() {
        // Only the first call while in the foreground and logged in counts; the flag is set before
        // the remaining checks, so a suppressed ad still uses the single chance.
        if (enterAdShown || !foreground || !UserInfo.isLogin(this)) return
        enterAdShown = true
        if (AdvertTimeManager.isNoAdvertTime() || AdvertTimeManager.isTodayFirstOpenHistory() ||
            EquityCardManager.isOpenEquityCard() || !AdvertTimeManager.shouldShowInterstitialOnEnter()) return
        AdvertTimeManager.recordInterstitialShown()
        ADManager.showAdCp(this, null) { }
    }

    fun hasCurrentContent(): Boolean = manifest?.items?.getOrNull(pager.currentItem)
        ?.let { content[it.exerciseOpenId] != null || presented[it.exerciseOpenId] != null } == true

    fun moveTo(position: Int) {
        // Positions outside the manifest are ignored; the animated move reaches select through the
        // page callback.
        if (manifest?.items?.indices?.contains(position) != true) return
        autoAdvance.cancel()
        pager.setCurrentItem(position, true)
    }

    fun nextQuestion() {
        val data = manifest ?: return
        // Before the last page this just moves on; on the last page it offers a new round through
        // the status bar, counting submitted answers.
        if (pager.currentItem + 1 < data.items.size) { moveTo(pager.currentItem + 1); return }
        retryAction = { startNewRound() }
        showStatus("本轮已完成（已答 ${answered.size}/${data.total} 题），点击开始新一轮", true)
    }

    fun applyPrimary(label: String, enabled: Boolean) {
        primary.text = label
        primary.isEnabled = enabled
    }

    fun bindCollection(item: PracticeManifestItem, content: PracticeContent?, isCurrent: () -> Boolean) {
        // A toggle made in this screen wins over the body's collected flag; without a body the
        // button is disabled.
        val collected = collectionStates[item.exerciseOpenId] ?: content?.collected ?: false
        collectButton.text = if (collected) "已收藏" else "收藏"
        collectButton.setCompoundDrawablesWithIntrinsicBounds(0, if (collected) R.mipmap.icon_practise_collect_selected else R.mipmap.icon_practise_collect_normal, 0, 0)
        collectButton.isEnabled = content != null
        collectButton.setOnClickListener {
            // The click acts only while the page is still current and the owner may continue; the
            // state captured at bind decides the direction, and the button is disabled while the
            // request is out.
            if (!isCurrent() || !PracticePreferences.canContinue(this, isFinishing)) return@setOnClickListener
            collectButton.isEnabled = false
            // The layer comes from the item, then the scope, else an empty string.
            val map = mapOf("operateType" to (!collected).toString(), "layersOpenId" to (item.layerOpenId ?: scope.layerOpenId).orEmpty(),
                "disciplineOpenId" to discipline, "openId" to item.exerciseOpenId, "subjectOpenId" to subject)
            addSubscription(apiStores().collect(map), PracticeRequestCallback(this, null, CollectionToggleWriter(this, item, !collected), CollectionToggleFailure(this), false))
        }
    }

    fun currentAdvanceIdentity(): PracticeAdvanceIdentity {
        // Snapshots owner, session generation, screen generation, run, page index, exercise id,
        // the shown body's revision (presented before content) and the store's run epoch.
        val index = pager.currentItem
        val id = manifest?.items?.getOrNull(index)?.exerciseOpenId.orEmpty()
        return PracticeAdvanceIdentity(owner, UserInfo.getSessionSnapshot(this).generation.toLong(), generation, run?.runId.orEmpty(),
            index, id, (presented[id] ?: content[id])?.contentRevision.orEmpty(), PracticeV2Store.localRunEpoch())
    }

    /** Saves a draft or a submission of the run [runId]; a graded correct single answer then advances. */
    fun save(item: PracticeManifestItem, body: PracticeContent, value: String, submit: Boolean, runId: String, done: ((Boolean) -> Unit)?) {
        // Writes only for the run that is current at call time; a stale run id does nothing.
        val active = run?.takeIf { it.runId == runId } ?: return
        val id = item.exerciseOpenId
        // A submit already in flight for this exercise swallows another; drafts are not limited
        // this way.
        if (submit && !pendingSubmits.add(id)) return
        pendingEdits[id] = value
        // Counted up before the write and down on the UI thread whatever the outcome, so
        // startNewRound can wait for zero.
        writesInFlight++
        val interaction = autoAdvance.interaction()
        refreshPrimary?.invoke()
        PracticeV2Sync.io.execute {
            val result = runCatching { store.saveLocalAnswer(owner, scope, active, item, body, value, submit) }
            runOnUiThread {
                writesInFlight--
                if (submit) pendingSubmits.remove(id)
                // After the counters are restored, a result for an old run or a dead screen is
                // discarded, including done and the restart check.
                if (!valid() || run?.runId != runId) return@runOnUiThread
                result.onSuccess { answer ->
                    answers[id] = answer
                    // A newer value typed while this one was written stays pending.
                    if (pendingEdits[id] == value) pendingEdits.remove(id)
                    if (submit) {
                        reportLegacy(item, answer)
                        val identity = currentAdvanceIdentity()
                        val index = manifest?.items?.indexOfFirst { it.exerciseOpenId == id } ?: -1
                        // Auto-advance is armed only if the saved exercise is still the shown
                        // page; the provider supplies fresh snapshots, and the move goes to the
                        // page after the snapshot's index.
                        autoAdvance.saved(identity, interaction, identity.exerciseId == id &&
                            practiceAutoAdvanceEligible(body.type ?: item.type, answer.clientResult, recite, index, manifest?.total ?: 0),
                            CurrentAdvanceIdentityProvider(this), MoveToNextAfterSave(this, identity))
                    }
                }.onFailure { saveFailed = true; storageFailure() }
                // done receives whether the write succeeded, then the primary button is
                // recomputed.
                done?.invoke(result.isSuccess)
                refreshPrimary?.invoke()
                // A new round deferred by startNewRound starts once the last write returns.
                if (writesInFlight == 0 && pendingRestart && !creatingNewRun) startNewRound()
            }
        }
    }

    /** A graded submission still feeds the action log, the wrong-question book and the study report. */
    private fun reportLegacy(item: PracticeManifestItem, answer: PracticeAnswer) {
        if (answer.clientResult == "UNGRADED") return
        val correct = answer.clientResult == "CORRECT"
        val layer = (item.layerOpenId ?: scope.layerOpenId).orEmpty()
        // Every graded submission is logged and only wrong ones go to the wrong-question book;
        // responses are ignored.
        addSubscription(apiStores().setActionLog(subject, "practice", item.exerciseOpenId, correct, layer), PracticeRequestCallback(this, null, IgnoreActionLogResponse, {}, true))
        if (!correct) addSubscription(apiStores().wrong(mapOf("operateType" to "true", "layersOpenId" to layer, "openId" to item.exerciseOpenId,
            "disciplineOpenId" to discipline, "subjectOpenId" to subject)), PracticeRequestCallback(this, null, IgnoreWrongBookResponse, {}, true))
        StudyStatisticsManager.updateStudyStatistics(BaseApplication.getInstance().getGlobalViewModel())
    }

    fun styleOption(wrap: View, code: String, selected: Boolean, correct: Boolean, revealed: Boolean, multiple: Boolean) {
        // Selected options use the multiple-choice drawable for multiple questions and the mock
        // drawable otherwise; the description gives the code and whether it is selected.
        val state = practiceOptionState(selected, correct, revealed)
        wrap.setBackgroundResource(when (state) {
            "CORRECT" -> R.drawable.btn_option_right
            "WRONG" -> R.drawable.btn_option_wrong
            "SELECTED" -> if (multiple) R.drawable.btn_option_multiple else R.drawable.btn_option_mock
            else -> R.drawable.btn_option_normal
        })
        wrap.findViewById<TextView>(R.id.practice_option_code).setTextColor(when (state) {
            "CORRECT" -> Color.parseColor("#04C785")
            "WRONG" -> Color.parseColor("#E94A48")
            "SELECTED" -> Color.parseColor("#4185F6")
            else -> ContextCompat.getColor(this, R.color.app_text_primary)
        })
        wrap.contentDescription = "$code ${if (selected) "已选" else "未选"}"
    }

    private fun showCard() {
        val data = manifest ?: return
        val active = run ?: return
        // Pending auto-advance is cancelled so the pager does not move while the card is open.
        autoAdvance.cancel()
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_excard)
        dialog.findViewById<View>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<RecyclerView>(R.id.rv_card).apply {
            // Six cells per row; the run id passed in keeps taps from acting after a new round.
            layoutManager = GridLayoutManager(this@SequentialPracticeV2Activity, 6)
            adapter = CardAdapter(data, this@SequentialPracticeV2Activity, active.runId, dialog)
        }
        dialog.show()
    }

    private fun showFeedback() {
        val item = manifest?.items?.getOrNull(pager.currentItem) ?: return
        // Each entry carries label, feedback type and range; the label is also sent as the type
        // content, with an empty range content.
        val kinds = listOf(Triple("错别字", WrongFeedback.MISPRINT, WrongFeedback.EXERCISE_CONTENT), Triple("解析不匹配", WrongFeedback.PARSE_MISMATCH, WrongFeedback.EXERCISE_ANALYSIS),
            Triple("答案错误", WrongFeedback.WRONG_ANSWER, WrongFeedback.EXERCISE_ANSWER), Triple("其他", WrongFeedback.OTHER_TYPE, WrongFeedback.OTHER_RANGE))
        AlertDialog.Builder(this).setTitle("试题纠错").setItems(kinds.map { it.first }.toTypedArray()) { _, which ->
            if (!PracticePreferences.canContinue(this, isFinishing)) return@setItems
            val map = mapOf("openId" to item.exerciseOpenId, "feedbackType" to kinds[which].second, "feedbackTypeContent" to kinds[which].first,
                "feedbackRange" to kinds[which].third, "feedbackRangeContent" to "", "subjectOpenId" to subject, "disciplineOpenId" to discipline)
            addSubscription(apiStores().wrongFeedBack(map), PracticeRequestCallback(this, null, FeedbackSentToast(this), FeedbackFailedToast(this), false))
        }.show()
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        // A different owner after resume closes the screen; otherwise the current page is rebound,
        // since image visibility depends on foreground.
        if (!PracticePreferences.isCurrentOwner(this)) { finish(); return }
        manifest?.items?.getOrNull(pager.currentItem)?.let { refreshQuestion(it.exerciseOpenId) }
    }

    override fun onPause() {
        foreground = false
        // autoAdvance may be unset when initData finished early.
        if (::autoAdvance.isInitialized) autoAdvance.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        // Raising generation makes pending callbacks that captured it drop their results; body
        // requests are disposed.
        generation += 1
        bodySubscriptions.dispose()
        super.onDestroy()
    }

    private inner class QuestionAdapter : RecyclerView.Adapter<QuestionHolder>() {
        override fun getItemCount(): Int = manifest?.items?.size ?: 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            QuestionHolder(layoutInflater.inflate(R.layout.item_practice_question, parent, false))
        override fun onBindViewHolder(holder: QuestionHolder, position: Int) = holder.bind(this@SequentialPracticeV2Activity, position)
    }

    /** One question page; [bind] wires the page's pieces for the run shown now. */
    class QuestionHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Incremented on each bind; listeners built by a bind compare against it, so those left on
         * a recycled holder stop acting.
         */
        var bindingGeneration = 0L
        var refreshFeedback: (() -> Unit)? = null
        private val body: LinearLayout = view.findViewById(R.id.practice_question_body)
        private val type: TextView = view.findViewById(R.id.practice_question_type)
        private val question: TextView = view.findViewById(R.id.practice_question_text)
        private val hint: TextView = view.findViewById(R.id.practice_question_hint)
        private val revision: TextView = view.findViewById(R.id.practice_question_revision)
        private val options: LinearLayout = view.findViewById(R.id.practice_question_options)
        private val input: EditText = view.findViewById(R.id.practice_question_input)
        private val submit: Button = view.findViewById(R.id.practice_question_submit)
        private var analysis = Ref.ObjectRef<LinearLayout?>()
        private var watcher: TextWatcher? = null

        fun bind(activity: SequentialPracticeV2Activity, position: Int) {
            // Everything a previous bind added is removed or hidden first, because the holder is
            // reused for other positions and runs.
            val binding = ++bindingGeneration
            refreshFeedback = null
            analysis.element?.let(body::removeView)
            analysis = Ref.ObjectRef()
            watcher?.let(input::removeTextChangedListener)
            watcher = null
            options.removeAllViews()
            listOf(hint, revision, options, input, submit).forEach { it.visibility = View.GONE }
            // Without a run or an item at this position the page stays blank.
            val renderedRun = activity.run ?: return
            val data = activity.manifest?.items?.getOrNull(position) ?: return
            val id = data.exerciseOpenId
            val latest = activity.content[id]
            // The shown body comes from PracticeRevisionPolicy.presented, given the previously
            // shown body (or the original body of a saved answer) and the latest one.
            val question = PracticeRevisionPolicy.presented(activity.presented[id] ?: activity.answers[id]?.let(activity.store::originalBody), latest)
            val displayedType = question?.type ?: data.type
            val typeCode = question?.typeDisplay ?: data.typeDisplay ?: displayedType
            type.text = "${position + 1}. ${ExerciseType.values().firstOrNull { it.typeId == typeCode }?.typeName ?: ExerciseType.NONE.typeName}"
            // No body, or an unavailable one, shows a status text and no options.
            if (question == null || question.status != "AVAILABLE") {
                this.question.tag = null
                this.question.text = when (question?.status) {
                    // With no body, a page whose batch start is in failed reads as failed,
                    // otherwise as loading: with size 20, position 47 checks start 40.
                    null -> if (position / PracticeV2Paging.BODY_BATCH_SIZE * PracticeV2Paging.BODY_BATCH_SIZE in activity.failed) "题目加载失败" else "题目加载中…"
                    "REMOVED" -> "本题已下架"
                    "OUT_OF_SCOPE" -> "本题已不在当前练习范围"
                    else -> "本题内容异常，暂不可作答"
                }
                // Only the shown page drives the primary button and collection: a missing body
                // gets QuestionHolderBindAdvance, an unavailable one NextQuestionAction.
                if (position == activity.pager.currentItem) {
                    activity.primaryClick = if (question == null) QuestionHolderBindAdvance(activity, binding, this, position, renderedRun)
                        else NextQuestionAction(activity, binding, this, position, renderedRun)
                    activity.refreshPrimary = NextPrimaryState(activity)
                    activity.refreshPrimary?.invoke()
                    activity.bindCollection(data, latest, CurrentBindingCheck(activity, binding, this, position, renderedRun))
                }
                return
            }
            // Recorded as the shown body; the next bind passes it to
            // PracticeRevisionPolicy.presented.
            activity.presented[id] = question
            PracticeImages.setText(activity, this.question, question.question.orEmpty(), ResumeImagesVisibility(activity, binding, this, renderedRun.runId, position))
            val current = StringBuilder()
            val answerInput = Ref.ObjectRef<EditText?>()
            val submitAnswer = Ref.ObjectRef<View?>()
            // Ref holders let listeners created now reach values filled in later in this bind.
            val paintChoices = Ref.ObjectRef<() -> Unit>().apply { element = EmptyPaintChoices }
            val primaryAction = Ref.ObjectRef<() -> Unit>().apply { element = EmptySubmitAction }
            val legacyHint = Ref.ObjectRef<TextView?>()
            val updatingInput = Ref.BooleanRef()
            val inputViews = mutableListOf<View>()
            // Options A to F with blank ones dropped; no options means a free-text answer.
            val choices = listOf("A" to question.optionA, "B" to question.optionB, "C" to question.optionC, "D" to question.optionD,
                "E" to question.optionE, "F" to question.optionF).filter { !it.second.isNullOrBlank() }
            if (choices.isNotEmpty()) {
                options.visibility = View.VISIBLE
                val optionViews = choices.map { (code, html) ->
                    val row = activity.layoutInflater.inflate(R.layout.item_practice_option, options, false)
                    row.findViewById<TextView>(R.id.practice_option_code).text = code
                    val label = row.findViewById<TextView>(R.id.practice_option_content)
                    PracticeImages.setText(activity, label, html.orEmpty(), QuestionHolderBindForegroundCheck(activity, position))
                    val select = QuestionHolderBindSelect(activity, displayedType, data, current, code, paintChoices, question, renderedRun, binding, this, position)
                    row.setOnClickListener { select() }
                    label.setOnClickListener { row.performClick() }
                    options.addView(row)
                    inputViews += row
                    Triple(row, code, label)
                }
                paintChoices.element = QuestionHolderBindStyleOptions(optionViews, activity, current, question, data, displayedType)
            } else {
                input.visibility = View.VISIBLE
                answerInput.element = input
                inputViews += input
                watcher = QuestionHolderBindTextWatcher(updatingInput, activity, data, current, question, renderedRun, binding, this, position)
                    .also(input::addTextChangedListener)
            }
            // A single choice is submitted by the tap itself; other questions have their own submit button.
            if (displayedType == "MULTIPLE_CHOICE" || choices.isEmpty()) submitAnswer.element = submit
            val saved = QuestionHolderBindRefreshCallback(this, activity, binding, position, renderedRun)
            submit.setOnClickListener {
                // Acts only for this bind and a non-blank answer.
                if (currentBinding(activity, binding, this, position, renderedRun) && current.isNotBlank())
                    activity.save(data, question, current.toString(), true, renderedRun.runId, saved)
            }
            primaryAction.element = QuestionHolderBindSubmit(activity, data, submit, binding, this, position, renderedRun, question)
            activity.legacyValues[id]?.takeIf { it.isNotEmpty() }?.let { old ->
                hint.text = "旧版作答：${old.joinToString("、")}（仅供参考）"
                legacyHint.element = hint
            }
            // A banner appears when a complete latest body differs in revision from the shown one;
            // an answered exercise switches through QuestionHolderBindSwitch, an unanswered one
            // just shows the latest body.
            if (latest != null && PracticeRevisionPolicy.localComplete(latest) && latest.contentRevision != question.contentRevision) {
                revision.visibility = View.VISIBLE
                revision.text = if (id in activity.switching) "正在切换到新版…" else "本题已更新，点击查看新版"
                val showLatest = if (activity.answers[id] != null) QuestionHolderBindSwitch(activity, renderedRun, data, binding, this, position, latest)
                    else PresentLatestQuestion(activity, data, latest, binding, this, position, renderedRun)
                revision.setOnClickListener { showLatest() }
            }
            // refreshFeedback redraws the answer state from the shared refs and runs once now.
            refreshFeedback = BindRenderAction(activity, binding, this, renderedRun, position, data, current, answerInput, inputViews,
                submitAnswer, paintChoices, legacyHint, analysis, body, question, primaryAction, updatingInput)
            refreshFeedback?.invoke()
        }

        companion object {
            /**
             * A listener still belongs to this bind only if the screen is valid, no later bind
             * happened, the run is the same and the holder still sits at position.
             */
            fun bindCurrentBinding(activity: SequentialPracticeV2Activity, binding: Long, holder: QuestionHolder, position: Int, renderedRun: PracticeRun): Boolean =
                activity.valid() && binding == holder.bindingGeneration && activity.run?.runId == renderedRun.runId && holder.adapterPosition == position

            fun currentBinding(activity: SequentialPracticeV2Activity, binding: Long, holder: QuestionHolder, position: Int, renderedRun: PracticeRun): Boolean =
                bindCurrentBinding(activity, binding, holder, position, renderedRun)

            /** The shown body is complete, not being switched, and is the one any saved answer was given against. */
            fun bindCanAnswer(activity: SequentialPracticeV2Activity, item: PracticeManifestItem, question: PracticeContent): Boolean =
                PracticeRevisionPolicy.localComplete(question) && item.exerciseOpenId !in activity.switching && !activity.creatingNewRun &&
                    activity.answers[item.exerciseOpenId].let { it == null || it.contentRevision == question.contentRevision }

            /**
             * Same rule as bindCanAnswer: a complete body, no switch in progress, no new round
             * being built, and any saved answer given against this revision.
             */
            fun canAnswer(activity: SequentialPracticeV2Activity, item: PracticeManifestItem, question: PracticeContent): Boolean =
                bindCanAnswer(activity, item, question)

            /**
             * Images also need the screen in the foreground and this page shown in the pager.
             */
            fun resumeImagesVisible(activity: SequentialPracticeV2Activity, binding: Long, holder: QuestionHolder, runId: String, position: Int): Boolean =
                activity.foreground && activity.valid() && binding == holder.bindingGeneration && activity.run?.runId == runId &&
                    holder.adapterPosition == position && activity.pager.currentItem == position
        }
    }

    class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.item_card_position)
    }
}
