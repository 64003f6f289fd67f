/*
 * Tests whether one statistics snapshot meets the limits held by another: the receiver holds the
 * measured data and the argument holds the thresholds. equals runs fixed checks on windows, ranks,
 * event counts, lifetime value and growth ratios. It then uses reflection to treat the remaining
 * numeric fields as minimums. The first failed check returns false.
 */
package com.melteno.eventusecase.matcher

import com.melteno.common.model.statistics.StatisticsData

class StatisticsDataWrapper(val statisticsData: StatisticsData) {

    // True when this data meets every threshold set in the other wrapper's data
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StatisticsDataWrapper) return false

        val otherData = other.statisticsData
        // This data needs a timeWindow and loginDay of at least 1, and a window no longer than the
        // limit's nonzero window. For example, an own window of 8 against a limit of 7 fails.
        if (this.statisticsData.timeWindow < 1 || this.statisticsData.loginDay < 1 || otherData.timeWindow == 0 || this.statisticsData.timeWindow > otherData.timeWindow) return false
        if (otherData.averageDayRank.isNotEmpty()) {
            // Every averageDayRank key in other must be present here with a rank at most its value.
            otherData.averageDayRank.forEach { (dayWindow, limit) ->
                if (!this.statisticsData.averageDayRank.containsKey(dayWindow)) return false

                if (this.statisticsData.averageDayRank.getValue(dayWindow) > limit) return false
            }
        }
        if (otherData.extraEvents.isNotEmpty()) {
            // Limits of 0 are skipped. Every other event must be recorded here with a count at
            // least its limit, so a count of 2 against a limit of 3 fails.
            otherData.extraEvents.forEach { (event, limit) ->
                if (limit == 0) return@forEach
                if (!this.statisticsData.extraEvents.containsKey(event)) return false

                if (this.statisticsData.extraEvents.getValue(event) < limit) return false
            }
        }

        // A nonzero day1TopRank limit demands a nonzero rank here, a loginDay of exactly 1, and a
        // rank no worse than the limit. For example, rank 5 against limit 3 fails.
        if (this.statisticsData.day1TopRank == 0 && otherData.day1TopRank != 0) return false

        if (this.statisticsData.loginDay != 1 && otherData.day1TopRank != 0) return false

        if (otherData.day1TopRank != 0 && this.statisticsData.day1TopRank > otherData.day1TopRank) return false

        if (otherData.ltv != 0.0 && this.statisticsData.ltv < otherData.ltv) return false

        // This check needs own growth data, a limit multiple of at least 1 and a positive
        // first-day value, an own window above 1, and own values within the limits. It also needs
        // ltv to be at least the multiple times the own first-day value, so multiple 3 with a
        // first day of 2.0 needs an ltv of 6.0.
        when {
            otherData.ltvGrowthInfo != null && this.statisticsData.ltvGrowthInfo == null -> return false
            otherData.ltvGrowthInfo != null && (otherData.ltvGrowthInfo!!.multiple < 1 || otherData.ltvGrowthInfo!!.ltvInFirstDay <= 0) -> return false
            otherData.ltvGrowthInfo != null && this.statisticsData.ltvGrowthInfo != null -> {
                if (this.statisticsData.timeWindow <= 1) return false
                if (this.statisticsData.ltvGrowthInfo!!.ltvInFirstDay < otherData.ltvGrowthInfo!!.ltvInFirstDay) return false
                if (this.statisticsData.ltvGrowthInfo!!.timeWindow > otherData.ltvGrowthInfo!!.timeWindow) return false
                if (this.statisticsData.ltv < otherData.ltvGrowthInfo!!.multiple * this.statisticsData.ltvGrowthInfo!!.ltvInFirstDay) return false
            }

            else -> {}
        }
        // The ltvByDay ratio of targetDay to startDay must reach the multiple, and the window must
        // cover targetDay. For example, 5.0 over 2.0 gives 2.5, which passes multiple 2. A start
        // value that is non-positive or NaN fails.
        otherData.lgrInfo?.let { lgrData ->
            val startDay = lgrData.startDay
            val targetDay = lgrData.targetDay
            val lgr = lgrData.multiple
            if (lgr < 1 || startDay <= 0 || targetDay <= startDay) return false
            if (this.statisticsData.timeWindow < targetDay) return false
            if (!this.statisticsData.ltvByDay.containsKey(startDay)) return false
            if (!this.statisticsData.ltvByDay.containsKey(targetDay)) return false
            val startRevenue = this.statisticsData.ltvByDay[startDay] ?: return false
            val targetRevenue = this.statisticsData.ltvByDay[targetDay] ?: return false
            if (startRevenue <= 0 || startRevenue.isNaN()) return false
            if (targetRevenue / startRevenue < lgr) return false
        }

        // Applies the same ratio test to ltvByDayUtc, without the timeWindow check.
        otherData.lgrUtc0Info?.let { lgrData ->
            val startDay = lgrData.startDay
            val targetDay = lgrData.targetDay
            val lgr = lgrData.multiple
            if (lgr < 1 || startDay <= 0 || targetDay <= startDay) return false
            if (!this.statisticsData.ltvByDayUtc.containsKey(startDay)) return false
            if (!this.statisticsData.ltvByDayUtc.containsKey(targetDay)) return false
            val startRevenue = this.statisticsData.ltvByDayUtc[startDay] ?: return false
            val targetRevenue = this.statisticsData.ltvByDayUtc[targetDay] ?: return false
            if (startRevenue <= 0 || startRevenue.isNaN()) return false
            if (targetRevenue / startRevenue < lgr) return false
        }

        // Fields checked above are excluded. The remaining Int or Double fields, loginDay
        // included, act as minimums, and fields of other types are not compared.
        val fieldList = this.statisticsData::class.java.declaredFields
            .filter { it.name != "timeWindow" && it.name != "day1TopRank" && it.name != "ltv" && it.name != "averageDayRank" && it.name != "ltvGrowthInfo" && it.name != "lgrInfo" && it.name != "lgrUtc0Info" && it.name != "ltvByDay" && it.name != "ltvByDayUtc" }
        fieldList.forEach { field ->
            field.isAccessible = true

            val alpha = field.get(this.statisticsData)
            val beta = field.get(otherData)

            // A zero in the limit means that field sets no threshold.
            if (alpha is Int && beta is Int && beta == 0) return@forEach
            if (alpha is Double && beta is Double && beta == 0.0) return@forEach

            if (alpha is Int && beta is Int) {
                if (alpha < beta) return false
            }

            if (alpha is Double && beta is Double) {
                if (alpha < beta) return false
            }

        }

        return true
    }

    /**
     * A constant hash keeps wrappers that compare equal hashing alike, because equality here is a
     * threshold test rather than value identity.
     */
    override fun hashCode(): Int {
        return 0
    }
}
