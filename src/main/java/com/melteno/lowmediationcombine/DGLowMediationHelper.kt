/*
 * afterMaxInit logs the library version list through init; beforeMaxInit just calls
 * ColumbusHelper.init.
 */
package com.melteno.lowmediationcombine

import com.melteno.columbusadapter.ColumbusHelper

object DGLowMediationHelper {

    fun init() {
        GeneratedVersionLogs.logVersions()
    }

    fun afterMaxInit() {
        init()
    }

    fun beforeMaxInit() {
        ColumbusHelper.init()
    }

}
