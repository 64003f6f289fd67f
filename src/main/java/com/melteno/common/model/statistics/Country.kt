package com.melteno.common.model.statistics

/** The statistics use the same country codes as the Taichi config. */
typealias Country = com.melteno.common.global.model.statistics.Country
