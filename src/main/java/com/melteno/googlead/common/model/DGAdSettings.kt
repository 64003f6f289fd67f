/*
 * Holds ad settings as mutable fields with defaults, so an instance can be created empty and
 * adjusted; installHours defaults to -1.
 */
package com.melteno.googlead.common.model

import android.os.Bundle

data class DGAdSettings (
    var isMuted: Boolean = false,
    var isDebuggerEnabled: Boolean = false,
    var countryCode: String = "",
    var installHours: Int = -1,
    var channelSource: String = "",
    var memory: Double = 0.0,
    var insId: String = "",
    var applovinAppKey: String = "",
    var extraParameter: Bundle? = null
)
