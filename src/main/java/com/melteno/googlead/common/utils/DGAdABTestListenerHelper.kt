/*
 * Collects A/B-test listeners and passes each callback to every one of them, in the order they
 * were added.
 */
package com.melteno.googlead.common.utils

import com.melteno.googlead.common.listener.DGAdABTestListener
import com.melteno.googlead.common.model.DGAdInfo

class DGAdABTestListenerHelper {

    val list: ArrayList<DGAdABTestListener> by lazy { ArrayList() }

    fun add(dgAdABTestListener: DGAdABTestListener) {
        list.add(dgAdABTestListener)
    }

    fun onABTestCallback(adInfo: DGAdInfo?) {
        // A null info is dropped here, so listeners never receive null.
        if (adInfo == null) return
        list.forEach { it.onABTestCallback(adInfo) }
    }

}
