/*
 * Passes data from senders to listeners registered under a string key, all in memory and only on
 * the main thread. setValue delivers to current listeners without keeping anything, while
 * postValue appends to a per-key history and then delivers it, and addObserver replays that
 * history to the newly added listener. Each send first goes through canUse, which drops the call
 * on a background thread or when the data is an Activity or Fragment.
 */
package com.melteno.googlead.common.model

import android.app.Activity
import android.os.Looper
import android.util.ArrayMap
import androidx.fragment.app.Fragment
import com.melteno.googlead.common.listener.RouterListener
import com.melteno.googlead.common.utils.DGAdLog

object DGRouter {
    private const val TAG = "Router"

    private val listenerMap = ArrayMap<String, ArrayList<RouterListener>>()
    private val dataMap by lazy { ArrayMap<String, ArrayList<Any?>>() }

    /**
     * 通知结果, 不记录数据
     */
    fun setValue(key: String, data: Any?) {
        if (!canUse(data)) return
        notifyObservers(key, data)
    }

    /**
     * 记录结果, 该数据与生命周期未绑定, 无需主动移除
     */
    fun postValue(key: String, data: Any?) {
        if (!canUse(data)) return

        if (dataMap.containsKey(key)) {
            dataMap[key]?.add(data)
        } else {
            val tempList = arrayListOf<Any?>()
            tempList.add(data)
            dataMap[key] = tempList
        }
        // The list is cast to Any?, so the single-value overload runs and every listener gets the
        // whole history as one object: after posting a then b, each listener receives the list
        // holding a, then the same list holding a and b.
        dataMap[key]?.apply {
            // 整个列表作为一条数据通知
            notifyObservers(key, this as Any?)
        }
    }

    /**
     * 添加监听, 添加时尝试获取之前的数据
     */
    fun addObserver(key: String, routerListener: RouterListener) {
        // A listener added twice under one key is called twice per send.
        if (listenerMap.containsKey(key)) {
            listenerMap[key]?.add(routerListener)
        } else {
            val tempList = arrayListOf<RouterListener>()
            tempList.add(routerListener)
            listenerMap[key] = tempList
        }

        // 添加监听后尝试获取历史, 并未移除数据
        tryNotifyObservers(key, routerListener)
    }

    /**
     * 通过 key 移除
     */
    fun removeObserver(key: String) {
        listenerMap.remove(key)
    }

    /**
     * 通过监听移除
     */
    fun removeObserver(routerListener: RouterListener) {
        var tempKey = ""
        // Only the last key in iteration order whose list holds the listener is kept, so a
        // listener registered under several keys stays on the others.
        for (entry in listenerMap.entries) {
            if (entry.value?.contains(routerListener) == true) {
                tempKey = entry.key
            }
        }
        listenerMap[tempKey]?.apply {
            remove(routerListener)
        }
        listenerMap[tempKey] = listenerMap[tempKey]
    }

    /**
     * Replays the items one by one, unlike postValue, which delivers the whole list; nothing in
     * this object ever removes history from dataMap.
     */
    private fun tryNotifyObservers(key: String, routerListener: RouterListener) {
        dataMap[key]?.apply {
            for (o in this) {
                routerListener.onResult(o)
            }
        }
    }

    private fun notifyObservers(key: String, dataList: List<Any?>) {
        if (!listenerMap.containsKey(key)) {
            DGAdLog.w(TAG, "当前不存在 $key, 请注册!!!")
            return
        }
        listenerMap[key]?.apply {
            for (listener in this) {
                for (data in dataList) {
                    listener.onResult(data)
                }
            }
        }
    }

    private fun notifyObservers(key: String, data: Any?) {
        if (!canUse(data)) return

        if (!listenerMap.containsKey(key)) {
            // 未注册
            DGAdLog.w(TAG, "当前不存在 $key, 请注册!!!")
            return
        }
        listenerMap[key]?.apply {
            for (listener in this) {
                listener.onResult(data)
            }
        }
    }

    private fun canUse(data: Any?) = isMainThread() && !isActivity(data)

    private fun isMainThread(): Boolean {
        if (!Looper.getMainLooper().isCurrentThread) {
            DGAdLog.e(TAG, "当前不是主线程, 该功能只能在主线程使用!!!")
        }
        return Looper.getMainLooper().isCurrentThread
    }

    private fun isActivity(data: Any?): Boolean {
        if (data == null) return false
        val contains = data is Activity || data is Fragment
        if (contains) {
            DGAdLog.e(TAG, "数据不能传与生命周期相关的, Activity或Fragment等, 需使用常规数据!!!")
        }
        return contains
    }
}
