/*
 * Single-method listener; being a fun interface, it accepts a lambda.
 */
package com.melteno.googlead.common.listener

import com.melteno.googlead.common.model.DGAdInfo

/** Receives each load result with the waterfall test it ran in. */
fun interface DGAdABTestListener {
    fun onABTestCallback(adInfo: DGAdInfo)
}
