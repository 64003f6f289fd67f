/*
 * Reports app-level growth analytics (first open, login-day milestones, daily open and level
 * completions) and keeps processed order IDs in UserPrefs so they can be checked for duplicates.
 * init logs the version, sends the first-open event, then registers the lifecycle, billing and
 * game listeners. Each event goes to GrowthEvent.logEvent, and also to UnityAdjust when an event
 * token is configured.
 */
package com.melteno.engage.growth.app

import com.melteno.billing.UnityIap
import com.melteno.billing.UnityIapCallback
import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.common.UserPrefs
import com.melteno.engage.growth.core.GrowthEvent
import com.zenbevio.melteno.UnityAdjust
import com.zenbevio.melteno.UnityGame
import com.zenbevio.melteno.UnitySta
import java.util.Locale
import org.json.JSONObject

/**
 * Growth 应用层
 * 
 * 处理应用层面的统计事件，包括：
 * - 登录天数统计
 * - 每日首次打开统计
 * - 订单ID记录
 * - 关卡完成统计
 * 
 * @property TAG 日志标签
 * @property DAILY_OPEN_KEY 每日首次打开标记的 UserPrefs key
 * @property ORDER_ID_KEY 订单ID记录的 UserPrefs key
 */
object GrowthApp {
    const val TAG = "GrowthSdk-App"
    private const val DAILY_OPEN_KEY = "com.melteno.engage.growth.app.GrowthApp.dailyOpen"
    private const val ORDER_ID_KEY = "com.melteno.engage.growth.app.GrowthApp.orderId"

    /**
     * 初始化应用层
     * 
     * 执行以下操作：
     * 1. 记录 SDK 版本信息
     * 2. 如果是首次打开，记录首次打开事件
     * 3. 注册应用生命周期回调
     * 4. 注册计费事件监听器
     * 5. 注册游戏事件监听器
     */
    fun init() {
        DGLog.i(TAG, "$TAG version: 2.2.1")

        // The first-open event is sent twice: once to Adjust by its name and once to GrowthEvent.
        if (UnitySta.isFirstOpen()) {
            UnityAdjust.trackEventByName("app_open1")
            GrowthEvent.logEvent("app_open1", null)
        }

        addAppListener()
        addBillingListener()
        addGameListener()
    }

    /**
     * 注册应用生命周期监听器
     */
    private fun addAppListener() {
        AppContext.getInstance()
            .registerAppLifecycleCallbacks(AppListener())
    }

    /**
     * 注册游戏事件监听器
     */
    private fun addGameListener() {
        UnityGame.addListener(GameListener())
    }

    /**
     * 注册计费事件监听器
     */
    private fun addBillingListener() {
        UnityIap.getInstance().addCallback(BillingListener())
    }

    /**
     * 触发关卡完成事件
     * 
     * 记录玩家完成的关卡数，并发送对应的统计事件。
     * 
     * @param winCounts 完成的关卡数
     */
    internal fun triggerDrLevel(winCounts:Int){
        // If no token is configured, Adjust is skipped, but GrowthEvent still logs the event. For
        // example, winCounts 5 gives params {"level_complete":"5"}.
        val eventToken = UnityAdjust.getEventTokenByName("dr_level")
        val params = JSONObject()
        params.put("level_complete",winCounts.toString())
        if (!eventToken.isNullOrEmpty()) {
            UnityAdjust.trackWithPartnerParameters(eventToken, params)
            DGLog.i(TAG, "Tapjoy DailyReward token:$eventToken params:$params")
        } else {
            DGLog.e(TAG, "dr_level token is null!")
        }
        GrowthEvent.logEvent("dr_level",params.toString())
    }
    /**
     * 检查登录天数
     * 
     * 如果应用总天数大于已记录的天数，则更新记录并发送相应的统计事件。
     */
    internal fun checkLoginDay() {
        val totalDay = UnitySta.getAppTotalDays()
        // The key is the TAG plus a suffix, so it becomes "GrowthSdk-Applogin_day".
        val dayKey = "${TAG}login_day"
        val loginDay = UserPrefs.getIntegerForKey(dayKey, 0)

        // The event fires only when the total grows, and only for the newest day. For example, a
        // stored 1 and a total of 4 sends only "login_day4", so days 2 and 3 are never reported.
        if (totalDay > loginDay) {
            DGLog.i(TAG, "checkLoginDay: from $loginDay to $totalDay")
            // The new day is saved before the token lookup, so a missing token does not make the
            // event repeat on the next check.
            UserPrefs.setIntegerForKey(dayKey, totalDay)

            val tokenKey = "login_day${totalDay}"
            val token = UnityAdjust.getEventTokenByName(tokenKey)
            if (!token.isNullOrEmpty()) {
                UnityAdjust.adjustTrackEvent(token)
            } else {
                DGLog.w(TAG, "$tokenKey token is not config!")
            }

            GrowthEvent.logEvent(tokenKey, null)
        }
    }

    /**
     * 检查每日首次打开
     * 
     * 如果是当天首次打开，则发送统计事件并标记。
     */
    internal fun checkDailyOpen() {
        val hasDailyOpen = UserPrefs.getBoolForKeyDaily(DAILY_OPEN_KEY, false)
        // The flag is set only after the event is logged, so the event fires at most once while
        // the daily flag stays true.
        if (hasDailyOpen) return

        GrowthEvent.logEvent("daily_open", null)

        UserPrefs.setBoolForKeyDaily(DAILY_OPEN_KEY, true)
    }

    /**
     * 记录订单ID
     * 
     * 记录已处理的订单ID，用于去重。
     * 
     * @param orderId 订单ID
     */
    internal fun recordOrderId(orderId: String) {
        val cached = UserPrefs.getStringForKey(ORDER_ID_KEY, "")
        // IDs are joined with commas. An empty cache followed by orders A and B gives ",A" and
        // then ",A,B".
        val newIds = String.format(Locale.US, "%s,%s", cached, orderId)
        UserPrefs.setStringForKey(ORDER_ID_KEY, newIds)
    }

    /**
     * 检查订单ID是否已记录
     * 
     * @param orderId 订单ID
     * @return true 如果已记录，false 否则
     */
    internal fun isRecord(orderId: String): Boolean {
        val cached = UserPrefs.getStringForKey(ORDER_ID_KEY, "")
        // This is a substring test against the whole joined string, not a match on each ID.
        return cached!!.contains(orderId)
    }
}
