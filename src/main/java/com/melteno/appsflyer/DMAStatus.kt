/*
 * Three-valued DMA consent state, as DGAppsFlyer.getDMAConsentStatus returns it.
 */
package com.melteno.appsflyer

enum class DMAStatus {
    UnKnown, Yes, No
}
