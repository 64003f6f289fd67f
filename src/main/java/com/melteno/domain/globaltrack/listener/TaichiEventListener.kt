/*
 * Receives report items from GlobalTrack, or the exception that onSuccess threw.
 */
package com.melteno.domain.globaltrack.listener

import com.melteno.data.taichi.datastore.model.TaichiEventItem

interface TaichiEventListener {
    fun onSuccess(list: List<TaichiEventItem>)

    fun onError(e: Throwable)
}
