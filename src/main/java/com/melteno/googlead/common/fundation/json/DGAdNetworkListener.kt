/*
 * Observer of default-network changes, for code that reacts to connectivity.
 */
package com.melteno.googlead.common.fundation.json

import android.net.NetworkInfo

interface DGAdNetworkListener {
    /** The new default network, or null when there is none. */
    fun onNetworkStatusDidChange(networkInfo: NetworkInfo?)
}
