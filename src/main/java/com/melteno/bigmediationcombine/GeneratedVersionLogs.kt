/*
 * Writes a fixed list of version strings to the debug log under the tag "version", one line per
 * entry. It covers the combined package and the applovin, admob, googleAdManager and facebook
 * entries, giving both their wrapper and SDK versions. The values are string literals, so nothing
 * here reads them from the build at runtime.
 */
package com.melteno.bigmediationcombine

import com.melteno.googlead.common.utils.DGAdLog

object GeneratedVersionLogs {
    /**
     * Nothing is returned, and each call is independent, so the order of the calls only sets the
     * order of the log lines.
     */
    fun logVersions() {
        DGAdLog.d("version", "bigmediation combine自家封装版本 : 1.2.4")
        DGAdLog.d("version", "applovin自家封装版本 : 13.0.1.2")
        DGAdLog.d("version", "applovin版本 : 13.0.1")
        DGAdLog.d("version", "applovin_adapter_version : 13.0.1.2")
        DGAdLog.d("version", "applovin_version : 13.0.1")
        DGAdLog.d("version", "admob自家封装版本 : 23.6.0.3.1")
        DGAdLog.d("version", "admob版本 : 23.6.0.3")
        DGAdLog.d("version", "admob_version : 23.6.0.3")
        DGAdLog.d("version", "admob_adapter_version : 23.6.0.3.1")
        DGAdLog.d("version", "googleAdManager自家封装版本 : 23.6.0.3.2")
        DGAdLog.d("version", "googleAdManager版本 : 23.6.0.3")
        DGAdLog.d("version", "googleAdManager_adapter_version : 23.6.0.3.2")
        DGAdLog.d("version", "googleAdManager_version : 23.6.0.3")
        DGAdLog.d("version", "facebook自家封装版本 : 6.20.0.0.1")
        DGAdLog.d("version", "facebook版本 : 6.20.0.0")
        DGAdLog.d("version", "facebook_adapter_version : 6.20.0.0.1")
        DGAdLog.d("version", "facebook_version : 6.20.0.0")
    }
}
