/*
 * Checks SplitRevenueStrategy with start 0.1 and step 0.1: a revenue of 0.3 is cut into exactly
 * three parts, and nothing is left on the item.
 */
package com.melteno.data.taichi.datastore.model

import org.junit.Assert.assertEquals
import org.junit.Test

class SplitRevenueStrategyTest {

    @Test
    fun revenueThatIsAnExactMultipleSplitsIntoEveryPart() {
        val item = TaichiEventItem(event_name = "taichi_revenue_split", base = 0.05, revenue = 0.3)
        val parts = SplitRevenueStrategy(splitStart = 0.1, splitDivide = 0.1).processRevenue(item)
        assertEquals(3, parts.size)
        assertEquals(0.0, item.revenue, 1e-9)
    }
}
