/*
 * Exposes two read-only values, and implementers decide how they are computed.
 */
package com.melteno.appsflyer

/**
 * Supplies the af_revenue and af_currency that every logged event carries.
 */
interface DGAFEventDataSource {
    val totalRevenue: Double
    val revenueCurrency: String
}
