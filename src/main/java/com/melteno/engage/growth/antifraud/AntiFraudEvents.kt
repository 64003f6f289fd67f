/*
 * Builds anti-fraud analytics events and sends them through UnityAppsFlyer.logEvent as a JSON
 * string. Each public report method passes an event name and a field-writing lambda to the private
 * inline emit. emit first writes the current session seconds, the cumulative foreground seconds
 * and the current install day, then runs the lambda on the same JSONObject. A lambda key with the
 * same name as a context key would therefore overwrite it. If any put throws JSONException, the
 * event is logged as an error and not sent.
 */
package com.melteno.engage.growth.antifraud

import com.melteno.common.DGLog
import com.melteno.unityappsflyer.UnityAppsFlyer

import java.math.BigDecimal

import org.json.JSONException
import org.json.JSONObject

/**
 * 防刷事件构造与上报。
 *
 * 每个事件都带通用上下文字段 [KEY_CURRENT_SESSION_TIME] /
 * [KEY_ACC_CURRENT_SESSION_TIME] /
 * [KEY_CURRENT_INSTALL_DAY]。
 */
object AntiFraudEvents {

    // ----------------------------------------- 自定义 -------------------------------------------//

    const val FEAT_GAME_START = "feat_game_start" // 开局
    const val FEAT_GAME_FINISH = "feat_game_finish" // 通关
    const val FEAT_GAME_FINISH_RATE = "feat_game_finish_rate" // 通关率
    const val FEAT_SESSION = "feat_session" // session 时长
    const val FEAT_AD_FS_TIMES = "feat_ad_fs_times" // Fs show
    const val FEAT_AD_RV_TIMES = "feat_ad_rv_times" // RV show

    private const val KEY_CURRENT_SESSION_TIME = "current_session_time"
    private const val KEY_ACC_CURRENT_SESSION_TIME = "acc_current_session_time"
    private const val KEY_CURRENT_INSTALL_DAY = "current_install_day"
    private const val KEY_INSTALL_DAY = "install_day"

    /**
     * 开局：
     * 事件名：feat_game_start
     */
    fun reportGameStart(levelId: Int) {
        emit(FEAT_GAME_START) {
            put("levelId", levelId)
        }
    }


    /**
     * 通关：
     * 事件名称：feat_game_finish
     */
    fun reportGameFinish(levelId: Int) {
        emit(FEAT_GAME_FINISH) {
            put("levelId", levelId)
        }
    }


    /**
     * session 时长
     * 事件名：feat_session
     *
     * @param totalSessionTimeSec 累计 session 时长（秒），写入 total_session_time
     * @param perDaySessionSec 每天的 session 时长（秒），按下标写入 day{n}_session_time
     */
    fun reportSession(totalSessionTimeSec: Long, perDaySessionSec: List<Long>) {
        emit(FEAT_SESSION) {
            put("total_session_time", totalSessionTimeSec)
            // Keys follow the zero-based list index: a list of [120, 45] yields
            // day0_session_time=120 and day1_session_time=45.
            perDaySessionSec.forEachIndexed { index, sec ->
                put("day${index}_session_time", sec)
            }
        }
    }

    /**
     * 通关率
     * 事件名：feat_game_finish_rate
     */
    fun reportGameFinishRate(
        installDay: Int, startTimes: Int, finishTimes: Int
    ) {
        emit(FEAT_GAME_FINISH_RATE) {
            // The guard matters because finishTimes/0 as a double gives NaN or Infinity, which
            // JSONObject.put rejects with JSONException, dropping the whole event in emit. For
            // example, 3 finishes over 4 starts gives 0.75.
            put("rate", if (startTimes <= 0) 0.0 else finishTimes.toDouble() / startTimes)
            put("game_start_times", startTimes)
            put("game_finish_times", finishTimes)
            put(KEY_INSTALL_DAY, installDay)
        }
    }

    /**
     * FS 次数与 revenue
     * 事件名称：feat_ad_fs_times
     * params：value / revenue / install_day / ad_pos_n / ad_platform_n
     */
    fun reportAdFsTimes(
        installDay: Int, value: Int, revenue: BigDecimal, extras: Map<String, Int>
    ) {
        emit(FEAT_AD_FS_TIMES) {
            put("value", value)
            put("revenue", revenue)
            put(KEY_INSTALL_DAY, installDay)
            // The breakdown counts (ad_pos_*, ad_platform_*) are written after the fixed fields,
            // so an extras key named value, revenue or install_day would replace that field.
            extras.forEach { (key, eventValue) ->
                put(key, eventValue)
            }
        }
    }

    /**
     * RV 次数与 revenue
     * 事件名称：feat_ad_rv_times
     * params：value / revenue / install_day / ad_pos_n / ad_platform_n
     */
    fun reportAdRvTimes(
        installDay: Int, value: Int, revenue: BigDecimal, extras: Map<String, Int>
    ) {
        emit(FEAT_AD_RV_TIMES) {
            put("value", value)
            put("revenue", revenue)
            put(KEY_INSTALL_DAY, installDay)
            // Same layout as the FS event, including extras overriding same-named fixed fields.
            extras.forEach { (key, eventValue) ->
                put(key, eventValue)
            }
        }
    }

    /**
     * 写入通用上下文字段和事件字段后上报；构造参数失败时只记日志，不上报。
     */
    private inline fun emit(
        eventName: String, build: JSONObject.() -> Unit
    ) {
        val params = JSONObject()
        try {
            // The context fields are put before build runs, so they are present in every event
            // whose build succeeds.
            params.put(KEY_CURRENT_SESSION_TIME, ForegroundSessionTimer.currentSessionSeconds())
            params.put(KEY_ACC_CURRENT_SESSION_TIME, ForegroundSessionTimer.currentCumulativeForegroundSeconds())
            params.put(KEY_CURRENT_INSTALL_DAY, InstallDay.current())
            params.build()
        } catch (e: JSONException) {
            // The return leaves emit itself, because emit is inline and the return is not inside
            // the lambda. Nothing is logged as emitted or sent to AppsFlyer.
            DGLog.e("GrowthSdk-AntiFraud", "build $eventName params error: ${e.message}")
            return
        }
        val json = params.toString()
        DGLog.i("GrowthSdk-AntiFraud", "emit $eventName $json")
        UnityAppsFlyer.logEvent(eventName, json)
    }
}
