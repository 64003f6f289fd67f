/*
 * Normalizing trims each media source and drops empty ones; parsing does the same to a
 * comma-separated string and returns an empty list for blank input.
 */
@file:JvmName("DGAFSettingKt")

package com.melteno.appsflyer

fun normalizeAFRevenueMediaSources(sources: List<String>): List<String> {
    return sources
        .map { it.trim() }
        .filter { it.isNotEmpty() }
}

fun parseAFRevenueMediaSources(rawValue: String): List<String> {
    if (rawValue.isBlank()) {
        return emptyList()
    }
    return rawValue
        .split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
}
