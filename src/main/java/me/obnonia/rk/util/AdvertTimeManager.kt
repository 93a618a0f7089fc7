/*
 * Keeps per-user advert timing in one preference store, where each entry is a "millis-openid"
 * string built from the current time and getOpenid(). generateNoAdvertTime opens a window that
 * isNoAdvertTime honours for 30 minutes. The two today-first-open checks test and record in one
 * call, so only the first call in a local calendar day returns true. shouldShowInterstitialOnEnter
 * reads the stamp that recordInterstitialShown writes, and a stamp saved for a different openid
 * counts as no stamp.
 */
package me.obnonia.rk.util

import java.util.Calendar
import java.util.TimeZone

import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.baseapp.UserInfo

object AdvertTimeManager{

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, compared inclusively in isNoAdvertTime.
     */
    private val NO_ADVERT_DURATION_MS = (30 * 60 * 1000).toLong() //30分钟

    private val NO_ADVERT_TIME = "no_advert_time"
    private val TODAY_FIRST_OPEN_HISTORY = "today_first_open_history"
    private val TODAY_FIRST_OPEN_MOCK_PRE = "today_first_open_mock_pre"
    private val LAST_INTERSTITIAL_SHOWN = "last_interstitial_shown"
    /**
     * 3 × 60 × 1000 = 180,000 ms; the check uses >=, so exactly three minutes after the last stamp
     * already allows showing.
     */
    private val INTERSTITIAL_INTERVAL_MS = 3 * 60 * 1000L //3分钟

    private var sp: SharedPreferencesUtils?= null
    private val SP_NAME = "ad_time_manager"
    //生成免广告时间
    fun generateNoAdvertTime() {
        if (sp == null) {
            sp = SharedPreferencesUtils(
                BaseApplication.getContext(),
                SP_NAME
            )
        }
        val userInfo = UserInfo.getUserInfo(BaseApplication.getContext())
        if (userInfo != null) {
            val currentTimeMillis = System.currentTimeMillis()
            // Stored as "millis-openid", for example "1000-abc"; with no user the else branch
            // writes "", which isNoAdvertTime treats as no window.
            sp !!.put(NO_ADVERT_TIME, "$currentTimeMillis-${userInfo.getOpenid()}"
            )
        } else {
            sp !!.put(NO_ADVERT_TIME, "")
        }
    }

    fun isNoAdvertTime(): Boolean {
        val userInfo =
            UserInfo.getUserInfo(BaseApplication.getContext()) ?: return false
        if (sp == null) {
            sp = SharedPreferencesUtils(
                BaseApplication.getContext(),
                SP_NAME
            )
        }
        val string =
            sp !!.getString(NO_ADVERT_TIME, "")
        if (string.length > 0) {
            // limit = 2 splits only at the first "-", so an openid containing "-" stays whole in
            // split[1].
            val split = string.split("-", limit = 2)
            if (split.size >= 2) {
                val opentime = split[0].toLongOrNull() ?: 0L
                // An unparsable time became 0 above, so elapsed time is huge and this is false.
                // Example: "1000-abc" at now 1,801,000 gives 1,800,000 ≤ limit, so true; at
                // 1,801,001 it is false.
                return split[1] == userInfo.getOpenid() && System.currentTimeMillis() - opentime <= NO_ADVERT_DURATION_MS
            }
        }
        return false
    }

    /**
     * Returns false only when the stored stamp lies inside today's local day and carries the same
     * openid. Otherwise it overwrites the stamp with now and returns true, so a second call on the
     * same day returns false. With no user it returns true and writes nothing.
     */
    fun isTodayFirstOpenHistory():Boolean{
        val userInfo = UserInfo.getUserInfo(BaseApplication.getContext()) ?: return true
        if (sp == null) {
            sp = SharedPreferencesUtils(
                BaseApplication.getContext(),
                SP_NAME
            )
        }
        val string =
            sp !!.getString(TODAY_FIRST_OPEN_HISTORY, "")
        if (string.length > 0) {
            val split = string.split("-", limit = 2)
            val opentime = split[0].toLong()
            val openid = split[1]

            // value1 is local midnight in the default time zone and value2 is one millisecond
            // before the next midnight; adding DAY_OF_MONTH rolls correctly across month ends.
            val calendar =
                Calendar.getInstance(TimeZone.getDefault())
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            val value1 = calendar.timeInMillis
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            val value2 = calendar.timeInMillis - 1
            if (opentime > value1 && opentime < value2 && openid == userInfo.getOpenid()) {
                return false
            }
        }
        val currentTimeMillis = System.currentTimeMillis()
        sp !!.put(TODAY_FIRST_OPEN_HISTORY,"$currentTimeMillis-${userInfo.getOpenid()}")

        return true
    }

    /**
     * Same check-and-record as isTodayFirstOpenHistory, but on its own key, so the two daily flags
     * never affect each other.
     */
    fun isTodayFirstOpenMockPre():Boolean{
        val userInfo = UserInfo.getUserInfo(BaseApplication.getContext()) ?: return true

        if (sp == null) {
            sp = SharedPreferencesUtils(
                BaseApplication.getContext(),
                SP_NAME
            )
        }
        val string =
            sp !!.getString(TODAY_FIRST_OPEN_MOCK_PRE, "")
        if (string.length > 0) {
            val split = string.split("-", limit = 2)
            val opentime = split[0].toLong()
            val openid = split[1]

            val calendar =
                Calendar.getInstance(TimeZone.getDefault())
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            val value1 = calendar.timeInMillis
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            val value2 = calendar.timeInMillis - 1
            if (opentime > value1 && opentime < value2 && openid == userInfo.getOpenid()) {
                return false
            }
        }
        val currentTimeMillis = System.currentTimeMillis()
        sp !!.put(TODAY_FIRST_OPEN_MOCK_PRE,"$currentTimeMillis-${userInfo.getOpenid()}")

        return true
    }

    /**
     * 进入时，是否需要显示插屏广告（间隔 ≥3 分钟）
     * @return true=可以显示；false=距离上次显示不足 3 分钟，不显示
     */
    fun shouldShowInterstitialOnEnter(): Boolean {
        val userInfo = UserInfo.getUserInfo(BaseApplication.getContext()) ?: return true
        if (sp == null) {
            sp = SharedPreferencesUtils(BaseApplication.getContext(), SP_NAME)
        }
        val string = sp!!.getString(LAST_INTERSTITIAL_SHOWN, "")
        if (string.length == 0) return true
        val split = string.split("-", limit = 2)
        if (split.size < 2) return true
        // A malformed stamp or one from another openid allows the ad, so a newly signed-in user
        // does not inherit the previous cooldown.
        val opentime = split[0].toLongOrNull() ?: return true
        if (split[1] != userInfo.getOpenid()) return true
        return System.currentTimeMillis() - opentime >= INTERSTITIAL_INTERVAL_MS
    }

    /** 记录本次插屏广告展示时间 */
    fun recordInterstitialShown() {
        // With no user nothing is stored, so shouldShowInterstitialOnEnter keeps returning true.
        val userInfo = UserInfo.getUserInfo(BaseApplication.getContext()) ?: return
        if (sp == null) {
            sp = SharedPreferencesUtils(BaseApplication.getContext(), SP_NAME)
        }
        sp!!.put(LAST_INTERSTITIAL_SHOWN, "${System.currentTimeMillis()}-${userInfo.getOpenid()}")
    }
}
