/*
 * Mutable holder for a time, a success flag and an optional unit id, platform and mediation. Every
 * field has a default, so it can be built with no arguments.
 */
package com.melteno.googlead.common.utils

import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform

data class DebugStartData(
    var time: Long  = 0,
    var isSuccess: Boolean = false,
    var unitId:String?=null,
    var platform: DGAdPlatform? = null,
    var mediation:DGAdMedian? = null
)
