/*
 * Holds one process-wide Volley request queue and tracks connectivity through a receiver
 * registered for CONNECTIVITY_ACTION broadcasts. getInstance creates the singleton with the first
 * context it is given and keeps that context in a companion field, which every instance method
 * then uses. Contexts passed to later calls are ignored. onNetworkStatusDidChange refreshes the
 * cached NetworkInfo and hands it to each registered listener. stopMonitoring unregisters the
 * receiver and drops all listeners.
 */
package com.melteno.googlead.common.fundation.json

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.melteno.googlead.common.utils.DGAdLog

class DGAdNetwork private constructor(context: Context){
    /****************** 单例初始化 ******************/
    private var mRequestQueue: RequestQueue? = null
    init {
        // The context lives in the companion rather than the instance, and it must be set before
        // getRequestQueue runs on the next line.
        mCtx = context
        mRequestQueue = getRequestQueue()
    }

    /**
     * The queue is created lazily, once, from the application context, so it refers to the
     * application context rather than to whatever context was passed.
     */
    private fun getRequestQueue(): RequestQueue {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx!!.applicationContext)
        }
        return mRequestQueue!!
    }

    fun <T> addToRequestQueue(req: Request<T>?) {
        getRequestQueue().add(req)
    }
    companion object{
        private var mInstance : DGAdNetwork? = null
        private var mCtx: Context? = null
        /**
         * Synchronized on the companion, so concurrent first calls still create a single instance.
         */
        @Synchronized
        fun getInstance(context: Context) : DGAdNetwork? {
            if (mInstance == null) {
                mInstance = DGAdNetwork(context)
            }
            return mInstance
        }
    }

    /******************** 网络状态监听 ********************/
    /**
     * 当前网络信息
     */
    private var mNetworkInfo : NetworkInfo? = null

    /**
     * 当前是否处于监听状态
     */
    private var mMonitoring : Boolean = false

    /**
     * 接收系统广播接口
     */
    private var mReceiver : DGNetworkReceiver? = null

    private val mListeners = ArrayList<DGAdNetworkListener>()


    /**
     * 同步获取当前默认活动网络的信息
     *
     * @return 一个 NetworkInfo 对象，用于显示当前默认网络
     *         如果没有活动的默认网络，则为null
     */
    fun getNetworkInfo() : NetworkInfo? {
        // NetworkInfo is fetched only on the first call, or again when an earlier fetch gave null.
        // Otherwise the cached value is returned until onNetworkStatusDidChange refreshes it.
        if (mNetworkInfo == null) {
            updateNetworkInfo()
        }
        return mNetworkInfo
    }


    fun startMonitoring(){
        // Registers when monitoring is off or no receiver exists. A second call while active does
        // nothing.
        if ((!mMonitoring) || (mReceiver == null)) {
            mMonitoring = true
            mReceiver = DGNetworkReceiver()
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            mCtx!!.registerReceiver(mReceiver, filter)
            DGAdLog.d("DGAdNetwork: ", "startMonitoring...")
        }
    }

    fun stopMonitoring(){
        mMonitoring = false
        // Listeners are dropped on stop, so callers must register again after the next
        // startMonitoring.
        mListeners.clear()
        if (mReceiver != null) {
            if (mCtx != null) {
                DGAdLog.d("DGAdNetwork: ", "stopMonitoring")
                mCtx!!.unregisterReceiver(mReceiver)
                mReceiver = null
            } else {
                DGAdLog.e("DGAdNetwork: ", "stopMonitoring (Context is null!)")
            }
        }
    }

    fun registerListener(listener: DGAdNetworkListener?) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // change.
        if ((listener != null) && !mListeners.contains(listener)) {
            mListeners.add(listener)
        }
    }

    fun unRegisterListener(listener: DGAdNetworkListener?) {
        if ((listener != null) && (mListeners.contains(listener))) {
            mListeners.remove(listener)
        }
    }

    fun onNetworkStatusDidChange () {
        updateNetworkInfo()
        // Listeners are copied once; listeners added during dispatch are not called until the next change.
        val listeners = ArrayList(mListeners)
        for (listener in listeners) {
            listener.onNetworkStatusDidChange(mNetworkInfo)
        }
        DGAdLog.d("DGAdNetwork: onNetworkDidChange:%s", (mNetworkInfo?.isConnected ?: false).toString())
    }


    private fun _getNetworkInfo() : NetworkInfo? {
        // A SecurityException from activeNetworkInfo is printed and reported as null, which is the
        // same result as having no active network.
        val manager = mCtx!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var info: NetworkInfo? = null
        try {
            info = manager.activeNetworkInfo
        }catch (e : SecurityException){
            e.printStackTrace()
        }
        return info
    }

    private fun updateNetworkInfo() {
        mNetworkInfo = _getNetworkInfo()
    }
}
