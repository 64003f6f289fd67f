/*
 * Defines how counted foreground minutes become time reports, with a one-shot strategy and a
 * repeating one; both return at most one item per call.
 */
package com.melteno.data.taichi.datastore.model

/**
 * Turns an item's foreground minutes (remainMinutes) into report items, changing the item's runtime
 * state in place. A time report carries no revenue value.
 */
interface TimeReportStrategy {
    fun processTime(eventItem: TaichiEventItem): List<TaichiEventItem>
}

/** Reports once, when the minutes first reach sc_A. */
class SingleReportStrategy : TimeReportStrategy {
    override fun processTime(eventItem: TaichiEventItem): List<TaichiEventItem> {
        val first = eventItem.sc_A ?: return emptyList()
        // After the one report, timeReported blocks every later call, so the reset minutes are
        // never checked again.
        if (eventItem.timeReported || eventItem.remainMinutes < first) return emptyList()
        eventItem.timeReported = true
        eventItem.remainMinutes = 0
        return listOf(eventItem.copy(value = 0.0))
    }
}

/** Reports when the minutes first reach sc_A, then again every sc_B minutes after that. */
class RepeatReportStrategy : TimeReportStrategy {
    override fun processTime(eventItem: TaichiEventItem): List<TaichiEventItem> {
        val first = eventItem.sc_A ?: return emptyList()
        // The first report waits for sc_A minutes; later ones wait for sc_B, and a missing sc_B
        // stops further reports.
        val step = if (eventItem.timeReported) eventItem.sc_B ?: return emptyList() else first
        // A step of 0 or less reports nothing.
        if (step <= 0 || eventItem.remainMinutes < step) return emptyList()
        eventItem.timeReported = true
        // With sc_A 10, sc_B 5 and 12 minutes, the first call reports and leaves 2. At 7 the next
        // call reports and leaves 2 again. With 12 minutes and step 5, one call still reports only
        // once and leaves 7.
        eventItem.remainMinutes -= step
        return listOf(eventItem.copy(value = 0.0))
    }
}
