/*
 * Ad kinds; each name is part of a stored ad count key, so renaming one orphans its counts.
 */
package com.melteno.common.model.statistics

enum class AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
}
