/*
 * Writes 50 hard-coded debug lines under the "version" tag: one for this combined module, then a
 * block per ad network. Each block logs the wrapper version and the SDK version twice, once with a
 * Chinese label and once with a snake_case key (adapter_version and version), and both copies
 * carry the same string. zMaticoo has a fifth line, zMaticoo_max_adapter_version. Nothing is read
 * from the libraries at runtime, so a dependency bump shows up here only if these literals are
 * edited too.
 */
package com.melteno.lowmediationcombine

import com.melteno.googlead.common.utils.DGAdLog

object GeneratedVersionLogs {

    fun logVersions() {
        DGAdLog.d("version", "lowmediation combine自家封装版本 : 1.2.1")
        DGAdLog.d("version", "chartboost自家封装版本 : 9.8.2.1.1")
        DGAdLog.d("version", "chartboost版本 : 9.8.2.1")
        DGAdLog.d("version", "chartboost_adapter_version : 9.8.2.1.1")
        DGAdLog.d("version", "chartboost_version : 9.8.2.1")
        DGAdLog.d("version", "bytedance自家封装版本 : 6.5.0.3.0.1")
        DGAdLog.d("version", "bytedance版本 : 6.5.0.3.0")
        DGAdLog.d("version", "bytedance_adapter_version : 6.5.0.3.0.1")
        DGAdLog.d("version", "bytedance_version : 6.5.0.3.0")
        DGAdLog.d("version", "vungle自家封装版本 : 7.4.2.1.1")
        DGAdLog.d("version", "vungle版本 : 7.4.2.1")
        DGAdLog.d("version", "vungle_adapter_version : 7.4.2.1.1")
        DGAdLog.d("version", "vungle_version : 7.4.2.1")
        DGAdLog.d("version", "verve自家封装版本 : 3.2.1.0.1")
        DGAdLog.d("version", "verve版本 : 3.2.1.0")
        DGAdLog.d("version", "verve_adapter_version : 3.2.1.0.1")
        DGAdLog.d("version", "verve_version : 3.2.1.0")
        DGAdLog.d("version", "smaato自家封装版本 : 22.7.1.1.1")
        DGAdLog.d("version", "smaato版本 : 22.7.1.1")
        DGAdLog.d("version", "smaato_adapter_version : 22.7.1.1.1")
        DGAdLog.d("version", "smaato_version : 22.7.1.1")
        DGAdLog.d("version", "ironsource自家封装版本 : 8.9.1.0.0.1")
        DGAdLog.d("version", "ironsource版本 : 8.9.1.0.0")
        DGAdLog.d("version", "ironsource_adapter_version : 8.9.1.0.0.1")
        DGAdLog.d("version", "ironsource_version : 8.9.1.0.0")
        DGAdLog.d("version", "bigo自家封装版本 : 5.3.0.1.1")
        DGAdLog.d("version", "bigo版本 : 5.3.0.1")
        DGAdLog.d("version", "bigo_adapter_version : 5.3.0.1.1")
        DGAdLog.d("version", "bigo_version : 5.3.0.1")
        DGAdLog.d("version", "moloco自家封装版本 : 3.9.0.0.1")
        DGAdLog.d("version", "moloco版本 : 3.9.0.0")
        DGAdLog.d("version", "moloco_adapter_version : 3.9.0.0.1")
        DGAdLog.d("version", "moloco_version : 3.9.0.0")
        DGAdLog.d("version", "columbus自家封装版本 : 13.0.1.2.2")
        DGAdLog.d("version", "columbus版本 : 13.0.1.2")
        DGAdLog.d("version", "columbus_adapter_version : 13.0.1.2.2")
        DGAdLog.d("version", "columbus_version : 13.0.1.2")
        DGAdLog.d("version", "zMaticoo自家封装版本 : 1.8.5.1")
        DGAdLog.d("version", "zMaticoo版本 : 1.8.5")
        DGAdLog.d("version", "zMaticoo_adapter_version : 1.8.5.1")
        // This extra line appears in this block only and has no Chinese-labelled counterpart.
        DGAdLog.d("version", "zMaticoo_max_adapter_version : 1.1.0")
        DGAdLog.d("version", "zMaticoo_version : 1.8.5")
        // For line and ogury, the wrapper and SDK versions are the same string, so no extra
        // segment is appended.
        DGAdLog.d("version", "line自家封装版本 : 2025.5.19.0")
        DGAdLog.d("version", "line版本 : 2025.5.19.0")
        DGAdLog.d("version", "line_adapter_version : 2025.5.19.0")
        DGAdLog.d("version", "line_version : 2025.5.19.0")
        DGAdLog.d("version", "ogury自家封装版本 : 6.1.0.1")
        DGAdLog.d("version", "ogury版本 : 6.1.0.1")
        DGAdLog.d("version", "ogury_adapter_version : 6.1.0.1")
        DGAdLog.d("version", "ogury_version : 6.1.0.1")
    }
}
