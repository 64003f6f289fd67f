/*
 * Init hooks: beforeMaxInit does nothing, and afterMaxInit runs init, which logs versions.
 */
package com.melteno.bigmediationcombine

object DGBigMediationHelper {

    fun beforeMaxInit() {
    }

    fun afterMaxInit() {
        init()
    }


    fun init() {
        GeneratedVersionLogs.logVersions();
    }
}
