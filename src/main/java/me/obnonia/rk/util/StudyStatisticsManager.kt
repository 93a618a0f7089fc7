/*
 * Reports study events for the signed-in user to the server's event endpoint. Exercise events go
 * through a lazily built ExerciseReportTracker, which gets preference-backed storage, a clock, a
 * fetcher for the report config, an identity check and an uploader from this object. Identity is
 * the session user's openId paired with the selected subject. Mock-exam uploads keep a status
 * string per user and subject in the same preferences so they go out once. Register and click
 * events keep no state. All requests subscribe on the io scheduler, and exercise callbacks are
 * delivered on the main thread.
 */
package me.obnonia.rk.util

import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.ApiClient
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.baseapp.UserInfo
import me.obnonia.rk.bean.oldbeans.ErrorBean
import me.obnonia.rk.ui.GlobalViewModel

object StudyStatisticsManager {
    private var spStore: SharedPreferencesUtils? = null
    /**
     * Created on first access from the application context, so BaseApplication must be initialised
     * before anything here touches preferences.
     */
    val sp: SharedPreferencesUtils
        get() {
            if (spStore == null) {
                spStore = SharedPreferencesUtils(
                    BaseApplication.getContext(),
                    "select_type_new20261031",
                )
            }
            return spStore!!
        }

    /**
     * The block is a lambda invoked at once, so the view model is read on every call. User "u1"
     * and subject "s9" give "u1_s9". If either is unset, the result is an empty string.
     */
    fun getSubKey(): String = {
        val viewModel = BaseApplication.getInstance().globalViewModel
        val user = viewModel.getUserInfoBean().value
        val subj = viewModel.getLocalSubject().value
        if (user != null && subj != null) {
            user.getOpenid() + "_" + subj.subjectOpenId
        } else {
            ""
        }
    }()

    /**
     * Values sent as the "event" parameter. Only EXERCISES goes through the tracker.
     */
    val EXERCISES = "EXERCISES_3"
    val REGISTER = "REGISTER"
    val MOCK_EXERCISES = "MOCK_EXERCISES"
    val CLICK_AD_001 = "CLICK_AD_001"
    val CLICK_PROJECT_MANAGEMENT = "CLICK_PROJECT_MANAGEMENT"

    /**
     * Built on first use. A config fetch that emits nothing becomes an error. A fetch that takes
     * longer than 5 seconds also fails. In both cases the tracker receives Failed instead of
     * waiting with no answer.
     */
    private val exerciseReports: ExerciseReportTracker by lazy {
        ExerciseReportTracker(
            object : ExerciseReportTracker.Storage {
                override fun read(key: String): String? = sp.getString(key, null)
                override fun write(key: String, value: String) {
                    sp.put(key, value)
                }
            },
            { System.currentTimeMillis() },
            { done: (ExerciseReportTracker.ConfigResult) -> Unit ->
                ApiClient.getInstance().service.getReportConfig()
                    .take(1)
                    .switchIfEmpty(Observable.error(IllegalStateException("Empty report configuration")))
                    .timeout(5, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ApiCallback<HttpResponse<*>>(
                        BaseApplication.getContext(),
                    ) {
                        // The raw response body is handed to parseConfig, which decides the
                        // ConfigResult.
                        override fun onSuccess(model: String) = done(
                            ExerciseReportTracker.parseConfig(model),
                        )

                        override fun onBusinessError(
                            code: String?,
                            meta: ErrorBean?,
                            errorMsg: String?,
                        ) = done(ExerciseReportTracker.ConfigResult.Failed)

                        override fun onError(e: Throwable) =
                            done(ExerciseReportTracker.ConfigResult.Failed)
                    })
            },
            // Whether the given identity is still the active user and subject
            { identity: ExerciseReportTracker.Identity -> currentStudyIdentity() == identity },
            { identity: ExerciseReportTracker.Identity, done: (Boolean) -> Unit ->
                uploadExerciseStatistics(identity, done)
            },
        )
    }

    /**
     * The user comes from the session snapshot, not the view model. A missing subject becomes "".
     * Any identity that Identity.valid rejects yields null, and callers treat null as nothing to
     * report.
     */
    private fun currentStudyIdentity(): ExerciseReportTracker.Identity? {
        val viewModel = BaseApplication.getInstance().globalViewModel
        val user = UserInfo.getSessionSnapshot(BaseApplication.getContext())
        val subject = viewModel.getLocalSubject().value
        return ExerciseReportTracker.Identity(
            user.openId,
            subject?.subjectOpenId ?: "",
        ).takeIf(ExerciseReportTracker.Identity::valid)
    }

    @JvmStatic
    fun refreshReportConfig() {
        exerciseReports.refresh(currentStudyIdentity())
    }

    /**
     * The caller's view model must show the same subject as the current identity. Otherwise the
     * call records nothing, so activity is not credited to another subject.
     */
    fun updateStudyStatistics(globalViewModel: GlobalViewModel) {
        val identity = currentStudyIdentity() ?: return
        val subject = globalViewModel.getLocalSubject().value ?: return
        if (subject.subjectOpenId != identity.subject) return
        exerciseReports.record(identity)
    }

    private fun uploadExerciseStatistics(
        identity: ExerciseReportTracker.Identity,
        done: (Boolean) -> Unit,
    ) {
        // The user or subject may change between recording and uploading. In that case the upload
        // is refused with false instead of being sent under the new identity.
        if (currentStudyIdentity() != identity) {
            done(false)
            return
        }
        val param = mapOf(
            "event" to EXERCISES,
            "subjectOpenId" to identity.subject,
            "eventType" to "XI_SAI",
        )
        ApiClient.getInstance().service.xisaiReportEvent(param)
            .timeout(15, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<HttpResponse<*>>(BaseApplication.getContext()) {
                override fun onSuccess(model: String) = done(true)

                // The finally block still reports failure to the tracker if the base handler
                // throws.
                override fun onBusinessError(code: String?, meta: ErrorBean?, errorMsg: String?) {
                    try {
                        super.onBusinessError(code, meta, errorMsg)
                    } finally {
                        done(false)
                    }
                }

                override fun onError(e: Throwable) = done(false)
            })
    }

    fun uploadMockExercisesStatistics(globalViewModel: GlobalViewModel) {
        globalViewModel.getUserInfoBean().value ?: return
        val subKey = getSubKey()
        val eventKey = MOCK_EXERCISES
        // With subKey "u1_s9", the stored value is "u1_s9loading", "u1_s9true" or "u1_s9false".
        val last = sp.getString(eventKey, "")
        // Upload once per user and subject; retry only after a failed attempt. A value stored
        // for another user or subject does not count.
        if (!TextUtils.equals(last, "${subKey}true") && !TextUtils.equals(last, "${subKey}loading")) {
            // "loading" is marked before the request, so a second call during the upload does not
            // send again. A stored "false" lets the next call retry.
            sp.put(eventKey, "${subKey}loading")
            uploadStatistics(eventKey, globalViewModel,
                { sp.put(eventKey, "${subKey}true") },
                { sp.put(eventKey, "${subKey}false") })
        }
    }

    /**
     * Only accounts flagged as register accounts send this event. Nothing stops it from being sent
     * on every call.
     */
    fun uploadRegisterStatistics(globalViewModel: GlobalViewModel) {
        val user = globalViewModel.getUserInfoBean().value ?: return
        if (!user.isRegisterAccount) return
        uploadStatistics(REGISTER, globalViewModel, {}, {})
    }

    fun uploadClickAd001(globalViewModel: GlobalViewModel) {
        globalViewModel.getUserInfoBean().value ?: return
        uploadStatistics(CLICK_AD_001, globalViewModel, {}, {})
    }

    fun uploadClickProjectManage(globalViewModel: GlobalViewModel) {
        globalViewModel.getUserInfoBean().value ?: return
        uploadStatistics(CLICK_PROJECT_MANAGEMENT, globalViewModel, {}, {})
    }

    /**
     * Unlike the exercise upload, this has no timeout and no observeOn, so the callbacks run on
     * the thread that delivers the response. A missing subject is sent as "". On failure, the base
     * handler runs before onError.
     */
    fun uploadStatistics(
        event: String,
        globalViewModel: GlobalViewModel,
        onSuccess: () -> Unit,
        onError: () -> Unit,
    ) {
        val param = LinkedHashMap<String, String>()
        param["event"] = event
        param["subjectOpenId"] = globalViewModel.getLocalSubject().value?.subjectOpenId ?: ""
        param["eventType"] = "XI_SAI"
        ApiClient.getInstance().service.xisaiReportEvent(param)
            .subscribeOn(Schedulers.io())
            .subscribe(object : ApiCallback<HttpResponse<*>>(BaseApplication.getContext()) {
                override fun onSuccess(model: String) { onSuccess.invoke() }
                override fun onBusinessError(code: String?, meta: ErrorBean?, errorMsg: String?) {
                    super.onBusinessError(code, meta, errorMsg)
                    onError.invoke()
                }
                override fun onError(e: Throwable) {
                    super.onError(e)
                    onError.invoke()
                }
            })
    }
}
