/*
 * Forwards every broadcast it receives and ignores the intent's contents. If DGAdNetwork gives no
 * instance for the context, nothing happens.
 */
package com.melteno.googlead.common.fundation.json

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Registered by DGAdNetwork.startMonitoring for connectivity changes, which it passes on. */
class DGNetworkReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        DGAdNetwork.getInstance(context)?.onNetworkStatusDidChange()
    }
}
