/*
 * Holds one snapshot of a player's counters and revenue figures, and carries it between Android
 * components in two forms. One form is a Parcel: writeToParcel writes it field by field, and
 * CREATOR reads it back in the same order. The other is a Bundle: toBundle builds it, and
 * fromBundle reads back the scalar fields and two of the maps through readMap. minus subtracts one
 * snapshot from another field by field, and getStateDict flattens the integer counters into a map
 * with short keys. getPropertyValue looks up any property by its name through Kotlin reflection.
 */
package com.melteno.common.model.statistics

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.melteno.common.model.event.LgData
import com.melteno.common.model.event.LgrData
import kotlin.reflect.full.memberProperties

/**
 * The Parcel format depends on the order of writes in writeToParcel and of reads in
 * createFromParcel, not on the order of constructor parameters. A new field therefore has to go
 * into both methods at the same position, and into toBundle and fromBundle if it should survive a
 * Bundle.
 */
data class StatisticsData(
    /** 统计时间窗口 */
    val timeWindow: Int,
    /** LTV */
    val ltv: Double,
    /** 游戏时长 */
    val gameDuration: Int,
    /** 应用打开频率 */
    val appOpenFrequency: Int,
    /** 广告数量（无横幅） */
    val adCountNoBanner: Int,
    /** 广告点击次数（无横幅） */
    val adClicksNoBanner: Int,
    /** 胜利次数 */
    val victoryCount: Int,
    /** 奖励广告数量 */
    val rewardAdCount: Int,
    /** 登录天数流失、用户进入游戏的第几天 */
    val loginDay: Int = 1,
    /** 进阶可中断激励广告次数 */
    val advancedInterstitialRewardedAdCount: Int,
    /** 任意可中断广告次数 */
    val anyInterstitialAdCount: Int,
    /** 混合可中断广告次数 */
    val mixedInterstitialAdCount: Int,
    /** 中级可中断激励广告次数 */
    val intermediateInterstitialRewardedAdCount: Int,
    /** 第1天排行榜最高名次 */
    val day1TopRank: Int,
    /** 绝对收益倍率 */
    val absoluteRevenueMultiplier: Double,
    /** 玩家当前进度等级 */
    val playerLevel: Int = 0,
    /** 第 N 天的平均排行榜名次 */
    val averageDayRank: Map<Int, Int> = emptyMap(),
    /** LTV增长信息 */
    val ltvGrowthInfo: LgData? = null,
    /** LGR信息 */
    val lgrInfo: LgrData? = null,
    /** LGR UTC+0信息 */
    val lgrUtc0Info: LgrData? = null,
    /** 第N天的LTV */
    val ltvByDay: Map<Int, Double> = emptyMap(),
    /** 第N天的UTC的LTV */
    val ltvByDayUtc: Map<Int, Double> = emptyMap(),
    /** 额外的事件计数 */
    val extraEvents: Map<String, Int> = emptyMap()
) : Parcelable {

    // 减法运算符重载,Kotlin dataclass 自动生成的 copy 方法
    operator fun minus(other: StatisticsData): StatisticsData {
        // 处理 extraEvents 合并相减逻辑
        val mergedEvents = mutableMapOf<String, Int>()
        // Adding the two key sets gives their union without duplicates, so a key present in only
        // one snapshot still appears in the result.
        val allKeys = extraEvents.keys + other.extraEvents.keys
        for (key in allKeys) {
            // 如果某个Map里没有这个Key，默认为0
            val thisVal = extraEvents[key] ?: 0
            val otherVal = other.extraEvents[key] ?: 0
            // A key missing on one side counts as 0. For example, this {"x"=5} minus other {"x"=2,
            // "y"=1} gives {"x"=3, "y"=-1}, so values can go negative.
            mergedEvents[key] = thisVal - otherVal
        }

        // copy keeps every field not listed here from this object, not from other. timeWindow,
        // loginDay, playerLevel, averageDayRank, the three nullable info objects and both ltvByDay
        // maps pass through unchanged.
        return copy(
            ltv = this.ltv - other.ltv,
            gameDuration = this.gameDuration - other.gameDuration,
            appOpenFrequency = this.appOpenFrequency - other.appOpenFrequency,
            adCountNoBanner = this.adCountNoBanner - other.adCountNoBanner,
            adClicksNoBanner = this.adClicksNoBanner - other.adClicksNoBanner,
            victoryCount = this.victoryCount - other.victoryCount,
            rewardAdCount = this.rewardAdCount - other.rewardAdCount,
            advancedInterstitialRewardedAdCount = this.advancedInterstitialRewardedAdCount - other.advancedInterstitialRewardedAdCount,
            anyInterstitialAdCount = this.anyInterstitialAdCount - other.anyInterstitialAdCount,
            mixedInterstitialAdCount = this.mixedInterstitialAdCount - other.mixedInterstitialAdCount,
            intermediateInterstitialRewardedAdCount = this.intermediateInterstitialRewardedAdCount - other.intermediateInterstitialRewardedAdCount,
            day1TopRank = this.day1TopRank - other.day1TopRank,
            absoluteRevenueMultiplier = this.absoluteRevenueMultiplier - other.absoluteRevenueMultiplier,
            extraEvents = mergedEvents // 传入相减后的归纳结果
        )
    }

    /**
     * 转换为Bundle
     */
    fun toBundle(): Bundle = Bundle().apply {
        putInt("timeWindow", timeWindow)
        putDouble("ltv", ltv)
        putInt("gameDuration", gameDuration)
        putInt("appOpenFrequency", appOpenFrequency)
        putInt("adCountNoBanner", adCountNoBanner)
        putInt("adClicksNoBanner", adClicksNoBanner)
        putInt("victoryCount", victoryCount)
        putInt("rewardAdCount", rewardAdCount)
        putInt("loginDay", loginDay)
        putInt("advancedInterstitialRewardedAdCount", advancedInterstitialRewardedAdCount)
        putInt("anyInterstitialAdCount", anyInterstitialAdCount)
        putInt("mixedInterstitialAdCount", mixedInterstitialAdCount)
        putInt("intermediateInterstitialRewardedAdCount", intermediateInterstitialRewardedAdCount)
        putInt("day1TopRank", day1TopRank)
        putDouble("absoluteRevenueMultiplier", absoluteRevenueMultiplier)
        putInt("playerLevel", playerLevel)
        // Copying into a HashMap and calling toString yields text such as "{1=3, 2=5}". That is
        // the form readMap parses back in fromBundle.
        putString("averageDayRank", HashMap(averageDayRank).toString())
        // Kotlin's toString on a null reference returns the text "null", so this key is always
        // present in the Bundle, even when the field is null.
        putString("ltvGrowthInfo", ltvGrowthInfo.toString())
        putString("lgrInfo", lgrInfo.toString())
        putString("lgrUtc0Info", lgrUtc0Info.toString())
        putString("ltvByDay", HashMap(ltvByDay).toString())
        putString("ltvByDayUtc", HashMap(ltvByDayUtc).toString())
        putString("extraEvents", HashMap(extraEvents).toString())
    }

    /**
     * 获取指定属性的值
     */
    fun getPropertyValue(propertyName: String): Any? {
        // memberProperties comes from kotlin-reflect. The result is null both when no property has
        // this name and when the property's own value is null, so callers cannot tell the two
        // cases apart.
        return StatisticsData::class.memberProperties
            .find { it.name == propertyName }
            ?.get(this)
    }

    /**
     * 获取状态字典
     */
    fun getStateDict(): HashMap<String, Int> {
        val stateDict = HashMap<String, Int>()
        // Only Int counters are copied. ltv, gameDuration, timeWindow, day1TopRank and the other
        // maps do not appear in this dictionary.
        stateDict["dj"] = playerLevel
        stateDict["pc"] = appOpenFrequency
        stateDict["a"] = adCountNoBanner
        stateDict["ca"] = adClicksNoBanner
        stateDict["yx"] = victoryCount
        stateDict["r"] = rewardAdCount
        stateDict["ga"] = advancedInterstitialRewardedAdCount
        stateDict["rf"] = anyInterstitialAdCount
        stateDict["mf"] = mixedInterstitialAdCount
        stateDict["za"] = intermediateInterstitialRewardedAdCount

        // 添加额外的事件：merge动态事件数据
        for ((key, value) in extraEvents) {
            stateDict[key] = value
        }

        return stateDict
    }

    // ==========================================
    // Parcelable 实现
    // ==========================================

    override fun describeContents(): Int = 0

    /**
     * Every map is written as its size followed by its key and value pairs, and every nullable
     * object as a flag (0 for null, 1 for present) followed by its payload. createFromParcel reads
     * the same sequence, so the two methods must stay in step.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(timeWindow)
        parcel.writeDouble(ltv)
        parcel.writeInt(gameDuration)
        parcel.writeInt(appOpenFrequency)
        parcel.writeInt(adCountNoBanner)
        parcel.writeInt(adClicksNoBanner)
        parcel.writeInt(victoryCount)
        parcel.writeInt(rewardAdCount)
        parcel.writeInt(loginDay)
        parcel.writeInt(advancedInterstitialRewardedAdCount)
        parcel.writeInt(anyInterstitialAdCount)
        parcel.writeInt(mixedInterstitialAdCount)
        parcel.writeInt(intermediateInterstitialRewardedAdCount)
        parcel.writeInt(day1TopRank)
        parcel.writeDouble(absoluteRevenueMultiplier)
        parcel.writeInt(playerLevel)

        // 写入 Map<Int, Int>
        parcel.writeInt(averageDayRank.size)
        averageDayRank.forEach { (k, v) ->
            parcel.writeInt(k)
            parcel.writeInt(v)
        }

        // 写入 Nullable Parcelable对象
        if (ltvGrowthInfo == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            // The nested object writes its own fields inline into the same Parcel. LgData.CREATOR
            // must consume exactly those bytes, or every read after it shifts.
            ltvGrowthInfo.writeToParcel(parcel, flags)
        }
        if (lgrInfo == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            lgrInfo.writeToParcel(parcel, flags)
        }
        if (lgrUtc0Info == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            lgrUtc0Info.writeToParcel(parcel, flags)
        }

        // 写入 Map<Int, Double>
        parcel.writeInt(ltvByDay.size)
        ltvByDay.forEach { (k, v) ->
            parcel.writeInt(k)
            parcel.writeDouble(v)
        }

        parcel.writeInt(ltvByDayUtc.size)
        ltvByDayUtc.forEach { (k, v) ->
            parcel.writeInt(k)
            parcel.writeDouble(v)
        }

        // 写入 Map<String, Int>
        parcel.writeInt(extraEvents.size)
        extraEvents.forEach { (k, v) ->
            parcel.writeString(k)
            parcel.writeInt(v)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StatisticsData> = object : Parcelable.Creator<StatisticsData> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(p: Parcel): StatisticsData {
                val timeWindow = p.readInt()
                val ltv = p.readDouble()
                val gameDuration = p.readInt()
                val appOpenFrequency = p.readInt()
                val adCountNoBanner = p.readInt()
                val adClicksNoBanner = p.readInt()
                val victoryCount = p.readInt()
                val rewardAdCount = p.readInt()
                val loginDay = p.readInt()
                val advancedInterstitialRewardedAdCount = p.readInt()
                val anyInterstitialAdCount = p.readInt()
                val mixedInterstitialAdCount = p.readInt()
                val intermediateInterstitialRewardedAdCount = p.readInt()
                val day1TopRank = p.readInt()
                val absoluteRevenueMultiplier = p.readDouble()
                val playerLevel = p.readInt()

                // 读取 averageDayRank
                val averageDayRankSize = p.readInt()
                // A LinkedHashMap keeps the entries in the order they were written. An indexed
                // assignment evaluates the key before the value, so the first readInt is the key,
                // matching the write order.
                val averageDayRank = LinkedHashMap<Int, Int>(averageDayRankSize)
                for (i in 0 until averageDayRankSize) {
                    averageDayRank[p.readInt()] = p.readInt()
                }

                // 读取 Nullable 对象
                val ltvGrowthInfo = if (p.readInt() == 0) null else LgData.CREATOR.createFromParcel(p)
                val lgrInfo = if (p.readInt() == 0) null else LgrData.CREATOR.createFromParcel(p)
                val lgrUtc0Info = if (p.readInt() == 0) null else LgrData.CREATOR.createFromParcel(p)

                // 读取 ltvByDay
                val ltvByDaySize = p.readInt()
                val ltvByDay = LinkedHashMap<Int, Double>(ltvByDaySize)
                for (i in 0 until ltvByDaySize) {
                    ltvByDay[p.readInt()] = p.readDouble()
                }

                // 读取 ltvByDayUtc
                val ltvByDayUtcSize = p.readInt()
                val ltvByDayUtc = LinkedHashMap<Int, Double>(ltvByDayUtcSize)
                for (i in 0 until ltvByDayUtcSize) {
                    ltvByDayUtc[p.readInt()] = p.readDouble()
                }

                // 读取 extraEvents
                val extraEventsSize = p.readInt()
                // The keys are typed String? because readString can return null. The later cast to
                // Map<String, Int> is unchecked and does not filter nulls out.
                val extraEvents = LinkedHashMap<String?, Int>(extraEventsSize)
                for (i in 0 until extraEventsSize) {
                    extraEvents[p.readString()] = p.readInt()
                }

                return StatisticsData(
                    timeWindow = timeWindow,
                    ltv = ltv,
                    gameDuration = gameDuration,
                    appOpenFrequency = appOpenFrequency,
                    adCountNoBanner = adCountNoBanner,
                    adClicksNoBanner = adClicksNoBanner,
                    victoryCount = victoryCount,
                    rewardAdCount = rewardAdCount,
                    loginDay = loginDay,
                    advancedInterstitialRewardedAdCount = advancedInterstitialRewardedAdCount,
                    anyInterstitialAdCount = anyInterstitialAdCount,
                    mixedInterstitialAdCount = mixedInterstitialAdCount,
                    intermediateInterstitialRewardedAdCount = intermediateInterstitialRewardedAdCount,
                    day1TopRank = day1TopRank,
                    absoluteRevenueMultiplier = absoluteRevenueMultiplier,
                    playerLevel = playerLevel,
                    averageDayRank = averageDayRank,
                    ltvGrowthInfo = ltvGrowthInfo,
                    lgrInfo = lgrInfo,
                    lgrUtc0Info = lgrUtc0Info,
                    ltvByDay = ltvByDay,
                    ltvByDayUtc = ltvByDayUtc,
                    extraEvents = extraEvents as Map<String, Int>
                )
            }

            // The returned array is filled with nulls, as the Parcelable.Creator contract expects.
            override fun newArray(size: Int): Array<StatisticsData?> = arrayOfNulls(size)
        }

        /**
         * 从Bundle创建StatisticsData
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle?): StatisticsData? {
            // A missing Bundle yields null rather than an object full of zeros.
            if (bundle == null) return null

            // Bundle.getInt and getDouble return 0 or 0.0 for an absent key. An empty Bundle
            // therefore gives loginDay 0, not the constructor default of 1.
            val timeWindow = bundle.getInt("timeWindow")
            val ltv = bundle.getDouble("ltv")
            val gameDuration = bundle.getInt("gameDuration")
            val appOpenFrequency = bundle.getInt("appOpenFrequency")
            val adCountNoBanner = bundle.getInt("adCountNoBanner")
            val adClicksNoBanner = bundle.getInt("adClicksNoBanner")
            val victoryCount = bundle.getInt("victoryCount")
            val rewardAdCount = bundle.getInt("rewardAdCount")
            val loginDay = bundle.getInt("loginDay")
            val advancedInterstitialRewardedAdCount = bundle.getInt("advancedInterstitialRewardedAdCount")
            val anyInterstitialAdCount = bundle.getInt("anyInterstitialAdCount")
            val mixedInterstitialAdCount = bundle.getInt("mixedInterstitialAdCount")
            val intermediateInterstitialRewardedAdCount = bundle.getInt("intermediateInterstitialRewardedAdCount")
            val day1TopRank = bundle.getInt("day1TopRank")
            val absoluteRevenueMultiplier = bundle.getDouble("absoluteRevenueMultiplier")
            val playerLevel = bundle.getInt("playerLevel")

            // toBundle stores these maps as their toString text, so they are read back from it.
            val averageDayRank = readMap(bundle.getString("averageDayRank")) { it.toInt() }
            val extraEvents = readMap(bundle.getString("extraEvents")) { it }

            // ltvGrowthInfo, lgrInfo, lgrUtc0Info, ltvByDay and ltvByDayUtc are not passed here,
            // so they take their constructor defaults of null or an empty map.
            return StatisticsData(
                timeWindow = timeWindow,
                ltv = ltv,
                gameDuration = gameDuration,
                appOpenFrequency = appOpenFrequency,
                adCountNoBanner = adCountNoBanner,
                adClicksNoBanner = adClicksNoBanner,
                victoryCount = victoryCount,
                rewardAdCount = rewardAdCount,
                loginDay = loginDay,
                advancedInterstitialRewardedAdCount = advancedInterstitialRewardedAdCount,
                anyInterstitialAdCount = anyInterstitialAdCount,
                mixedInterstitialAdCount = mixedInterstitialAdCount,
                intermediateInterstitialRewardedAdCount = intermediateInterstitialRewardedAdCount,
                day1TopRank = day1TopRank,
                absoluteRevenueMultiplier = absoluteRevenueMultiplier,
                playerLevel = playerLevel,
                averageDayRank = averageDayRank,
                extraEvents = extraEvents
            )
        }

        /**
         * Reads a map from HashMap.toString text such as "{1=3, 2=5}"; the value follows the last
         * "=".
         */
        private fun <K> readMap(text: String?, key: (String) -> K): HashMap<K, Int> {
            val map = HashMap<K, Int>()
            // For "{1=3, 2=5}", removing the braces gives "1=3, 2=5", and splitting gives ["1=3",
            // "2=5"]. For "{}", splitting gives one empty string, which the filter drops, so the
            // map stays empty. A null text skips the whole chain.
            text?.removeSurrounding("{", "}")?.split(", ")?.filter { it.isNotEmpty() }?.forEach {
                val split = it.lastIndexOf('=')
                // Splitting on the last "=" keeps any "=" inside a key. A value that is not an
                // integer makes toInt throw a NumberFormatException out of fromBundle.
                map[key(it.substring(0, split))] = it.substring(split + 1).toInt()
            }
            return map
        }
    }
}
