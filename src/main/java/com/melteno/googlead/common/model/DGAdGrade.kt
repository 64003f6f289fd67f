/*
 * Grade bits combine into masks for filtering ads.
 */
package com.melteno.googlead.common.model

/**
 * Grades are single bits, so several fit in one Long mask. The better the grade the smaller its
 * value, and strategies sorted by value come best first. Unknown is 0 and never hits.
 */
enum class DGAdGrade(val value: Long) {
    High(1),
    Middle(2),
    Low(4),
    Unknown(0);

    /**
     * Bitwise test: mask 5 (High|Low) hits High and Low but not Middle, and Unknown's 0 never hits
     * any mask.
     */
    fun isHit(value: Long): Boolean = value and this.value != 0L

    companion object {
        /**
         * Only an exact single value matches, so a combined mask such as 3 maps to Unknown.
         */
        fun fromValue(value: Long): DGAdGrade = entries.firstOrNull { it.value == value } ?: Unknown

        /**
         * 1|2|4 = 7, a mask that hits every real grade.
         */
        fun getAllValue(): Long = High.value or Middle.value or Low.value
    }
}
