/*
 * Type aliases naming the keys and counts of the statistics' custom events.
 */
package com.melteno.statistics.usecase.reyun

/** A custom event's name and its count, as the statistics carry them in extraEvents. */
typealias AdStatKey = String
typealias AdBeanData = Int
