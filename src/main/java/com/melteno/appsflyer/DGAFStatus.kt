/*
 * Three-valued state of the AppsFlyer integration, as DGAppsFlyer.getStatus returns it.
 */
package com.melteno.appsflyer

enum class DGAFStatus {
    UnKnown, Enable, Disable
}
