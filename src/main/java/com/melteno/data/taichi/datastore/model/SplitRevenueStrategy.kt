package com.melteno.data.taichi.datastore.model

import java.math.BigDecimal

/**
 * 收入拆分策略：收入同时达到 base 与 splitStart 时，按 splitDivide 拆分为多个上报项
 **/
class SplitRevenueStrategy(
    private val splitStart: Double,
    private val splitDivide: Double
) : RevenueSplitStrategy {
    override fun processRevenue(eventItem: TaichiEventItem): List<TaichiEventItem> {
        val result = mutableListOf<TaichiEventItem>()
        // Returns an empty list and leaves revenue untouched below either threshold. base must be
        // non-null here or this throws.
        if (!(eventItem.revenue >= eventItem.base!!)) return result
        if (!(eventItem.revenue >= splitStart)) return result
        // Uses BigDecimal from the decimal string so the division and remainder are exact. For
        // revenue 2.5 and splitDivide 1.0 that gives 2 divisions and a remainder of 0.5.
        val bigRevenue = BigDecimal(eventItem.revenue.toString())
        val bigSplitDivide = BigDecimal(splitDivide.toString())
        val divisions = bigRevenue.divideToIntegralValue(bigSplitDivide).toInt()
        val remainder = bigRevenue.remainder(bigSplitDivide).toDouble()
        // Every entry added here is this same instance, all carrying value = splitDivide.
        for (i in 1..divisions) {
            eventItem.value = splitDivide
            result += eventItem
        }
        // A remainder of at least base becomes its own item and clears the accumulated revenue. A
        // smaller remainder stays as revenue for the next accumulation.
        if (remainder >= eventItem.base) {
            val partOne = eventItem.copy(
                revenue = 0.0,
                value = remainder
            )
            result += partOne
            eventItem.revenue = 0.0
        } else {
            // lessThan base
            eventItem.revenue = remainder
        }
        return result
    }


}
