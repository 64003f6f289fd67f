/*
 * Holds revenue maps keyed by Int timestamps and derives a total and week and month sums from
 * dayRevenue. Every sum is built with BigDecimal from each Double's string form, and the week and
 * month maps are rebuilt on each call using a fresh default-zone Calendar.
 */
package com.melteno.common.model.toprevenue

import java.math.BigDecimal
import java.util.Calendar

/**
 * timeWindowRevenue and dayRevenueUtc are only stored; the total and both rollups read dayRevenue
 * alone.
 */
data class RevenueData (
    val dayRevenue: Map<Int, Double> = mutableMapOf(),     // 按天统计上报收益
    val timeWindowRevenue: Map<Int, Double> = mutableMapOf(),   // 窗口时间统计上报收益
    val dayRevenueUtc: Map<Int, Double> = mutableMapOf(),     // 按天UTC统计上报收益
) {
    // 累计收益
    val totalRevenue: Double
        get() = dayRevenue.values.fold(BigDecimal.ZERO) { sum, revenue -> sum + BigDecimal(revenue.toString()) }.toDouble()

    // 按周统计上报收益：按照Calendar.WEEK_OF_YEAR统计
    fun getWeekRevenue(): Map<Int, Double> {
        return calculateWeekRevenue()
    }
    // 按月统计上报收益：按照Calendar.YEAR*100+(Calendar.MONTH+1)统计
    fun getMonthRevenue(): Map<Int, Double> {
        return calculateMonthRevenue()
    }

    // 内部实现：按周收益计算
    private fun calculateWeekRevenue(): Map<Int, Double> {
        val weekMap = mutableMapOf<Int, Double>()
        val calendar = Calendar.getInstance()

        // Each key is converted to Long and read as epoch milliseconds in the default time zone.
        dayRevenue.forEach { (timestamp, revenue) ->
            calendar.timeInMillis = timestamp.toLong()
            // 以WEEK_OF_YEAR作为键
            val week = calendar.get(Calendar.WEEK_OF_YEAR)
            // Summing through BigDecimal of the string form keeps decimal sums exact, e.g. 0.1
            // plus 0.2 gives 0.3 rather than 0.30000000000000004.
            val big = BigDecimal((weekMap[week] ?: 0.0).toString()) + BigDecimal(revenue.toString())
            weekMap[week] = big.toDouble()
        }

        return weekMap
    }

    // 内部实现：按月收益统计
    private fun calculateMonthRevenue(): Map<Int, Double> {
        val monthMap = mutableMapOf<Int, Double>()
        val calendar = Calendar.getInstance()

        dayRevenue.forEach { (timestamp, revenue) ->
            calendar.timeInMillis = timestamp.toLong()
            // MONTH is zero-based, so January adds 1 and December 12; multiplying the year by 100
            // keeps the same month of different years apart.
            val key = calendar.get(Calendar.YEAR) * 100 + (calendar.get(Calendar.MONTH) + 1)
            val big = BigDecimal((monthMap[key] ?: 0.0).toString()) + BigDecimal(revenue.toString())
            monthMap[key] = big.toDouble()
        }

        return monthMap
    }
}
