/*
 * Keeps revenue listeners and passes each paid-revenue event to all of them, in registration
 * order.
 */
package com.melteno.googlead.common.utils

import com.melteno.googlead.common.listener.DGAdRevenueListener
import com.melteno.googlead.common.model.DGAdInfo

class DGAdRevenueListenerHelper {

    val list: ArrayList<DGAdRevenueListener> by lazy { ArrayList() }

    fun add(dgAdManagerListener: DGAdRevenueListener) {
        list.add(dgAdManagerListener)
    }

    fun onAdRevenuePaid(adInfo: DGAdInfo) {
        list.forEach { it.onAdRevenuePaid(adInfo) }
    }

}
