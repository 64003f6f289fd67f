/*
 * Three ad levels; GameStatisticsRepository builds its stored ad count keys from these names, so
 * renaming one orphans its counts.
 */
package com.melteno.common.model.statistics

enum class AdLevel {
    HIGH,
    MEDIUM,
    LOW,
}
