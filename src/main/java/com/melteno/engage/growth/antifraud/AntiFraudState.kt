/*
 * Keeps persistent counters in UserPrefs for the anti-fraud events, bucketed by install day. It
 * stores game starts and finishes, FS and RV ad shows with their revenue and position/platform
 * breakdown, and session milliseconds. It also keeps a global session total, the last reported
 * install day and a cached module on/off state. Writers are @Synchronized on the object, so
 * read-modify-write increments do not interleave. Days outside 0..MAX_DAY are ignored by writers
 * and read back as zero or empty. Revenue is stored as a Long in units of 1e-10 and returned as a
 * BigDecimal at scale 10.
 */
package com.melteno.engage.growth.antifraud

import com.melteno.common.UserPrefs

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * 防刷统计状态持久化：按 install_day 维度累计所有上报所需的原子量。
 *
 * 全部写入 [UserPrefs]。Revenue 以 1e-10 为单位的整数存储。
 */
object AntiFraudState {

    /** 统计窗口的最大 install_day（含）。 */
    const val MAX_DAY = 6

    /** 模块启停结果缓存 key。 */
    private const val KEY_MODULE_STATE = "af_module_state"
    /**
     * These three values form a tri-state. An absent key reads as 0 (unset), and isModuleEnabled
     * turns it into null.
     */
    private const val STATE_UNSET = 0
    private const val STATE_ENABLED = 1
    private const val STATE_DISABLED = -1

    /** 累计全局 session（不分 day）key。 */
    private const val KEY_TOTAL_SESSION_MS = "af_total_session_ms"

    /** 上次上报的 install_day（-1 表示从未上报）。 */
    private const val KEY_LAST_REPORTED = "af_last_reported_install_day"

    /** revenue 比例尺（小数位数，整数存储）。 */
    private const val REVENUE_SCALE_DIGITS = 10

    // ----------------------------------------- 每天数据 -------------------------------------------//

    /** 当天游戏开始数 */
    private fun startCountKey(day: Int) = "af_day${day}_start_count"

    /** 当天游戏完成数(通关数) */
    private fun finishCountKey(day: Int) = "af_day${day}_finish_count"

    /** 当天 FS 广告次数 */
    private fun fsCountKey(day: Int) = "af_day${day}_fs_count"

    /** 当天 FS 广告 revenue */
    private fun fsRevenueScaledKey(day: Int) = "af_day${day}_fs_revenue_scaled_1e10"

    /** 当天 RV 广告次数 */
    private fun rvCountKey(day: Int) = "af_day${day}_rv_count"

    /** 当天 RV 广告 revenue */
    private fun rvRevenueScaledKey(day: Int) = "af_day${day}_rv_revenue_scaled_1e10"

    /** 当天累计时长 */
    private fun sessionMsKey(day: Int) = "af_day${day}_session_ms"

    /** 当天 FS 或 RV 上报广告 通道和位置的分布 */
    private fun fsBreakdownKey(day: Int) = "af_day${day}_fs_breakdown"
    /**
     * The RV breakdown is stored in the same JSON format as the FS one.
     */
    private fun rvBreakdownKey(day: Int) = "af_day${day}_rv_breakdown"

    /**
     * This bucket is used both for a negative ad position and for a null or blank platform.
     */
    private const val NONE_BUCKET = "none"

    // ----------------------------------------- 计数方法 -------------------------------------------//

    @Synchronized
    fun incrementStartCount(day: Int) {
        // Out-of-window days are dropped silently, so nothing is stored for them.
        if (!withinWindow(day)) return
        val key = startCountKey(day)
        // This is a read-modify-write. @Synchronized keeps two concurrent calls from reading the
        // same old value and losing one increment.
        UserPrefs.setIntegerForKey(key, UserPrefs.getIntegerForKey(key, 0) + 1)
    }

    @Synchronized
    fun incrementFinishCount(day: Int) {
        if (!withinWindow(day)) return
        val key = finishCountKey(day)
        UserPrefs.setIntegerForKey(key, UserPrefs.getIntegerForKey(key, 0) + 1)
    }

    @Synchronized
    fun addFsShow(day: Int, revenue: Double, adPos: Int, adPlatform: String?) {
        if (!withinWindow(day)) return
        val keyCount = fsCountKey(day)
        UserPrefs.setIntegerForKey(keyCount, UserPrefs.getIntegerForKey(keyCount, 0) + 1)
        val keyRev = fsRevenueScaledKey(day)
        // For example, a revenue of 0.0123 adds 123000000 to the stored Long.
        UserPrefs.setLongForKey(keyRev, UserPrefs.getLongForKey(keyRev, 0L) + revenueToScaledValue(revenue))
        // Each show also bumps one position bucket and one platform bucket in the day's breakdown
        // JSON.
        incrementBreakdown(fsBreakdownKey(day), adPos, adPlatform)
    }

    @Synchronized
    fun addRvShow(day: Int, revenue: Double, adPos: Int, adPlatform: String?) {
        if (!withinWindow(day)) return
        val keyCount = rvCountKey(day)
        UserPrefs.setIntegerForKey(keyCount, UserPrefs.getIntegerForKey(keyCount, 0) + 1)
        val keyRev = rvRevenueScaledKey(day)
        UserPrefs.setLongForKey(keyRev, UserPrefs.getLongForKey(keyRev, 0L) + revenueToScaledValue(revenue))
        incrementBreakdown(rvBreakdownKey(day), adPos, adPlatform)
    }

    @Synchronized
    fun addSessionMillis(day: Int, ms: Long) {
        // The global total takes any non-negative day, including days past MAX_DAY. Only the
        // per-day bucket below is limited to the window. Zero or negative durations are ignored
        // entirely.
        if (day < 0 || ms <= 0L) return
        UserPrefs.setLongForKey(
            KEY_TOTAL_SESSION_MS, UserPrefs.getLongForKey(KEY_TOTAL_SESSION_MS, 0L) + ms
        )
        if (!withinWindow(day)) return
        val key = sessionMsKey(day)
        UserPrefs.setLongForKey(key, UserPrefs.getLongForKey(key, 0L) + ms)
    }

    // ----------------------------------------- 读取方法 -------------------------------------------//

    fun getStartCount(day: Int): Int {
        // Reads are not synchronized. An out-of-window day returns 0 without touching UserPrefs.
        if (!withinWindow(day)) return 0
        return UserPrefs.getIntegerForKey(startCountKey(day), 0)
    }

    fun getFinishCount(day: Int): Int {
        if (!withinWindow(day)) return 0
        return UserPrefs.getIntegerForKey(finishCountKey(day), 0)
    }

    fun getFsCount(day: Int): Int {
        if (!withinWindow(day)) return 0
        return UserPrefs.getIntegerForKey(fsCountKey(day), 0)
    }

    fun getFsRevenue(day: Int): BigDecimal {
        if (!withinWindow(day)) return zeroRevenue()
        // The stored Long is converted back at scale 10, so 123000000 becomes 0.0123000000.
        return scaledValueToRevenue(UserPrefs.getLongForKey(fsRevenueScaledKey(day), 0L))
    }

    fun getRvCount(day: Int): Int {
        if (!withinWindow(day)) return 0
        return UserPrefs.getIntegerForKey(rvCountKey(day), 0)
    }

    fun getRvRevenue(day: Int): BigDecimal {
        if (!withinWindow(day)) return zeroRevenue()
        return scaledValueToRevenue(UserPrefs.getLongForKey(rvRevenueScaledKey(day), 0L))
    }

    fun getFsEventExtras(day: Int): Map<String, Int> {
        if (!withinWindow(day)) return emptyMap()
        return readCountMap(fsBreakdownKey(day))
    }

    fun getRvEventExtras(day: Int): Map<String, Int> {
        if (!withinWindow(day)) return emptyMap()
        return readCountMap(rvBreakdownKey(day))
    }

    fun getSessionMillis(day: Int): Long {
        if (!withinWindow(day)) return 0L
        return UserPrefs.getLongForKey(sessionMsKey(day), 0L)
    }

    /**
     * This total includes days beyond the window, because addSessionMillis adds to it before the
     * window check.
     */
    fun getTotalSessionMillis(): Long = UserPrefs.getLongForKey(KEY_TOTAL_SESSION_MS, 0L)

    /**
     * -1 is the default when nothing has been written, meaning no report yet.
     */
    fun getLastReportedInstallDay(): Int =
        UserPrefs.getIntegerForKey(KEY_LAST_REPORTED, -1)

    fun setLastReportedInstallDay(value: Int) {
        UserPrefs.setIntegerForKey(KEY_LAST_REPORTED, value)
    }

    fun isModuleEnabled(): Boolean? {
        // Any stored value other than 1 or -1, including the unset 0, maps to null.
        return when (UserPrefs.getIntegerForKey(KEY_MODULE_STATE, STATE_UNSET)) {
            STATE_ENABLED -> true
            STATE_DISABLED -> false
            else -> null
        }
    }

    fun setModuleEnabled(enabled: Boolean) {
        UserPrefs.setIntegerForKey(KEY_MODULE_STATE, if (enabled) STATE_ENABLED else STATE_DISABLED)
    }

    // ----------------------------------------- utils -------------------------------------------//

    private fun revenueToScaledValue(revenue: Double): Long {
        // Non-positive, NaN and infinite revenue contribute zero. Digits past the tenth decimal
        // are truncated: 0.00012345678912 becomes 1234567. A scaled value beyond the Long range
        // makes longValueExact throw ArithmeticException.
        if (revenue <= 0.0 || revenue.isNaN() || revenue.isInfinite()) return 0L
        return BigDecimal.valueOf(revenue)
            .movePointRight(REVENUE_SCALE_DIGITS)
            .setScale(0, RoundingMode.DOWN)
            .longValueExact()
    }

    private fun scaledValueToRevenue(value: Long): BigDecimal =
        BigDecimal.valueOf(value, REVENUE_SCALE_DIGITS)

    /**
     * Scale 10 makes an empty day's revenue match the scale of stored values.
     */
    private fun zeroRevenue(): BigDecimal = BigDecimal.ZERO.setScale(REVENUE_SCALE_DIGITS)

    /**
     * A position of 5 becomes "5". Any negative position becomes "none".
     */
    private fun posBucket(adPos: Int): String = if (adPos < 0) NONE_BUCKET else adPos.toString()

    private fun platformBucket(adPlatform: String?): String {
        if (adPlatform.isNullOrBlank()) return NONE_BUCKET
        // The platform is lowercased and every other character becomes an underscore, then the
        // result is capped at 32 characters. For example, "Ad Net-2" becomes "ad_net_2". Different
        // names can therefore map to the same bucket.
        return adPlatform.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]"), "_").take(32)
    }

    private fun readCountMap(key: String): Map<String, Int> {
        val raw = UserPrefs.getStringForKey(key, "")!!
        // An empty string is the default meaning no breakdown has been stored yet.
        if (raw.isEmpty()) return emptyMap()
        return try {
            val json = JSONObject(raw)
            val result = LinkedHashMap<String, Int>(json.length())
            val keys = json.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // getInt throws JSONException for a non-numeric value. The catch below then
                // discards the whole map, not just that entry.
                result[k] = json.getInt(k)
            }
            result
        } catch (e: JSONException) {
            emptyMap()
        }
    }

    private fun incrementBreakdown(key: String, adPos: Int, adPlatform: String?) {
        val raw = UserPrefs.getStringForKey(key, "")!!
        // Stored JSON that fails to parse is discarded, and counting restarts from an empty
        // object.
        val json = if (raw.isEmpty()) JSONObject() else try {
            JSONObject(raw)
        } catch (e: JSONException) {
            JSONObject()
        }
        val posKey = "ad_pos_${posBucket(adPos)}"
        val platformKey = "ad_platform_${platformBucket(adPlatform)}"
        // With adPos 3 and a null platform, ad_pos_3 and ad_platform_none each go up by 1. So the
        // position counts and the platform counts each sum to the day's show count, unless stored
        // JSON was reset.
        json.put(posKey, json.optInt(posKey, 0) + 1)
        json.put(platformKey, json.optInt(platformKey, 0) + 1)
        UserPrefs.setStringForKey(key, json.toString())
    }

    /**
     * The window is inclusive on both ends, so days 0 through 6 give seven buckets.
     */
    private fun withinWindow(day: Int): Boolean = day in 0..MAX_DAY
}
