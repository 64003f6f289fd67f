/*
 * Holds one event configuration entry, checks it and turns it into a RawEventConfigItem. isValid
 * and toRawEventConfigItem work independently. The conversion never calls isValid, so a caller
 * that wants only checked values must run isValid first. During conversion, each optional
 * DynamicValue list becomes an int array through toIntArray, and every other field is passed
 * through unchanged.
 */
package com.melteno.common.model.event

import com.melteno.common.model.config.DynamicValue
import com.melteno.common.model.config.toIntArray

/**
 * Several fields are arrays, and a data class compares arrays by reference, so two items with
 * equal array contents are not equal and have different hash codes.
 */
data class DynamicEventConfigItem(
    val event: String = "",
    val event_adjust: String,
    val platform: String = "",
    val window: Int = 1,
    val probability: Array<Double> = arrayOf(),
    val jr: List<DynamicValue>?,
    val sc: List<DynamicValue>?,
    val pc: List<DynamicValue>?,
    val a: List<DynamicValue>?,
    val ca: List<DynamicValue>?,
    val yx: List<DynamicValue>?,
    val dj: List<DynamicValue>?,
    val r: List<DynamicValue>?,
    val l: List<DynamicValue>?,
    val ga: List<DynamicValue>?,
    val rf: List<DynamicValue>?,
    val mf: List<DynamicValue>?,
    val za: List<DynamicValue>?,
    val sr: Int?,
    val mr: Double?,
    val srx: IntArray?,
    val lg: Array<Number>?,
    val lgr: Array<Number>?,
    val lgr_utc0: Array<Number>?,
    val extra_events: Map<String, List<DynamicValue>>?,
    val repeat: Int?,
) {

    /**
     * Returns false at the first failing check. A null optional field skips its check.
     * probability, srx, lg, lgr and lgr_utc0 are not checked at all. For example, window 0 or sr 0
     * gives false, while all-null optionals with window 1 give true.
     */
    fun isValid(): Boolean {
        if (window <= 0) return false
        sr?.let {
            if (it <= 0) return false
        }
        mr?.let {
            // written so that NaN is rejected as well
            if (!(it > 0.0)) return false
        }
        // Every element must read as a non-negative int through asInt. A null or empty list
        // passes.
        jr?.forEach { if (it.asInt() < 0) return false }
        sc?.forEach { if (it.asInt() < 0) return false }
        pc?.forEach { if (it.asInt() < 0) return false }
        a?.forEach { if (it.asInt() < 0) return false }
        ca?.forEach { if (it.asInt() < 0) return false }
        yx?.forEach { if (it.asInt() < 0) return false }
        dj?.forEach { if (it.asInt() < 0) return false }
        r?.forEach { if (it.asInt() < 0) return false }
        l?.forEach { if (it.asInt() < 0) return false }
        ga?.forEach { if (it.asInt() < 0) return false }
        rf?.forEach { if (it.asInt() < 0) return false }
        mf?.forEach { if (it.asInt() < 0) return false }
        za?.forEach { if (it.asInt() < 0) return false }
        // A single negative value under any key rejects the whole item.
        extra_events?.values?.forEach { values -> if (values.any { it.asInt() < 0 }) return false }
        repeat?.let {
            if (it < 0) return false
        }
        return true
    }

    fun toRawEventConfigItem(): RawEventConfigItem {
        // Empty named lists are still converted and kept, unlike empty extra_events entries below.
        val jrArrays = jr?.toIntArray()
        val scArrays = sc?.toIntArray()
        val pcArrays = pc?.toIntArray()
        val aArrays = a?.toIntArray()
        val caArrays = ca?.toIntArray()
        val yxArrays = yx?.toIntArray()
        val djArrays = dj?.toIntArray()
        val rArrays = r?.toIntArray()
        val lArrays = l?.toIntArray()
        val gaArrays = ga?.toIntArray()
        val rfArrays = rf?.toIntArray()
        val mfArrays = mf?.toIntArray()
        val zaArrays = za?.toIntArray()
        // empty extra event lists are dropped
        val extraArrays = extra_events?.filterValues { it.isNotEmpty() }?.mapValues { it.value.toIntArray() }
        // Arguments are positional, so they must follow RawEventConfigItem's constructor order.
        // The array fields go in as the same references, with no copies made.
        return RawEventConfigItem(
            event,
            event_adjust,
            platform,
            window,
            probability,
            jrArrays,
            scArrays,
            pcArrays,
            aArrays,
            caArrays,
            yxArrays,
            djArrays,
            rArrays,
            lArrays,
            gaArrays,
            rfArrays,
            mfArrays,
            zaArrays,
            sr,
            mr,
            srx,
            lg,
            lgr,
            lgr_utc0,
            extraArrays,
            repeat,
        )
    }
}
