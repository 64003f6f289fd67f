/*
 * Logs the Russia combine package's hard-coded wrapper version, then one block per network,
 * through DGAdLog.d under the tag "version". The wrapper and SDK lines in each block repeat as
 * adapter_version and version.
 */
package com.melteno.russiamediationcombine

import com.melteno.googlead.common.utils.DGAdLog

internal object GeneratedVersionLogs {
    private const val TAG = "version"

    fun logVersions() {
        DGAdLog.d(TAG, "russiamediation combine自家封装版本 : 1.2.1")
        DGAdLog.d(TAG, "yandex自家封装版本 : 7.9.0.1.3")
        DGAdLog.d(TAG, "yandex版本 : 7.9.0.1")
        DGAdLog.d(TAG, "yandex_adapter_version : 7.9.0.1.3")
        DGAdLog.d(TAG, "yandex_version : 7.9.0.1")
        DGAdLog.d(TAG, "taurusx自家封装版本 : 1.6.3.1.1")
        DGAdLog.d(TAG, "taurusx版本 : 1.6.3")
        DGAdLog.d(TAG, "taurusx_adapter_version : 1.6.3.1.1")
        // Only taurusx adds a max adapter line, so its block has five entries and the others have
        // four.
        DGAdLog.d(TAG, "taurusx_max_adapter_version : 1.6.3.1")
        DGAdLog.d(TAG, "taurusx_version : 1.6.3")
        DGAdLog.d(TAG, "vk自家封装版本 : 5.23.0.0.1")
        DGAdLog.d(TAG, "vk版本 : 5.23.0.0")
        DGAdLog.d(TAG, "vk_adapter_version : 5.23.0.0.1")
        DGAdLog.d(TAG, "vk_version : 5.23.0.0")
    }
}
