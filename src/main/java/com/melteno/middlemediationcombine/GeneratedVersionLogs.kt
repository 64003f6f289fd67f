/*
 * Writes a fixed, hard-coded list of version strings through DGAdLog.d under one tag, one line per
 * entry: the combine package's own wrapper version, then a block for each network. In every block
 * the Chinese-labelled wrapper and SDK lines repeat the same two numbers as the adapter_version
 * and version lines.
 */
package com.melteno.middlemediationcombine

import com.melteno.googlead.common.utils.DGAdLog

internal object GeneratedVersionLogs {
    /**
     * Shared by every line here, so the whole list can be filtered by this one tag.
     */
    private const val TAG = "version"

    fun logVersions() {
        DGAdLog.d(TAG, "middlemediation combine自家封装版本 : 1.3.0")
        // Amazon alone adds an aps_version line, giving its block five entries against four for
        // the other networks.
        DGAdLog.d(TAG, "amazon自家封装版本 : 9.10.2.0.0-batchUpdate")
        DGAdLog.d(TAG, "amazon版本 : 9.10.2.0")
        DGAdLog.d(TAG, "amazon_adapter_version : 9.10.2.0.0-batchUpdate")
        DGAdLog.d(TAG, "amazon_version : 9.10.2.0")
        DGAdLog.d(TAG, "amazon_aps_version : 9.10.2")
        DGAdLog.d(TAG, "fyber自家封装版本 : 8.3.5.0.1")
        DGAdLog.d(TAG, "fyber版本 : 8.3.5.0")
        DGAdLog.d(TAG, "fyber_adapter_version : 8.3.5.0.1")
        DGAdLog.d(TAG, "fyber_version : 8.3.5.0")
        DGAdLog.d(TAG, "mintegral自家封装版本 : 16.8.61.1.1")
        DGAdLog.d(TAG, "mintegral版本 : 16.8.61.1")
        DGAdLog.d(TAG, "mintegral_adapter_version : 16.8.61.1.1")
        DGAdLog.d(TAG, "mintegral_version : 16.8.61.1")
        DGAdLog.d(TAG, "unityads自家封装版本 : 4.12.4.0.1")
        DGAdLog.d(TAG, "unityads版本 : 4.12.4.0")
        DGAdLog.d(TAG, "unityads_adapter_version : 4.12.4.0.1")
        DGAdLog.d(TAG, "unityads_version : 4.12.4.0")
        DGAdLog.d(TAG, "pubmatic自家封装版本 : 4.4.0.1.1")
        DGAdLog.d(TAG, "pubmatic版本 : 4.4.0.1")
        DGAdLog.d(TAG, "pubmatic_adapter_version : 4.4.0.1.1")
        DGAdLog.d(TAG, "pubmatic_version : 4.4.0.1")
        DGAdLog.d(TAG, "bidmachine自家封装版本 : 3.2.1.0.1")
        DGAdLog.d(TAG, "bidmachine版本 : 3.2.1.0")
        DGAdLog.d(TAG, "bidmachine_adapter_version : 3.2.1.0.1")
        DGAdLog.d(TAG, "bidmachine_version : 3.2.1.0")
    }
}
