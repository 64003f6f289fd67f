/*
 * Holds the process-wide listener helpers and optional exception and crypto hooks. It also
 * schedules work on the main thread through a single Handler created on first use.
 */
package com.melteno.googlead.common.utils

import android.os.Handler
import android.os.Looper
import com.melteno.googlead.common.listener.DGAdCryptoHandler
import com.melteno.googlead.common.listener.DGAdExceptionHandler

object DGAdHandler {

    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    val adManagerListener by lazy {
        DGAdManagerListenerHelper()
    }

    val adRevenueListener by lazy {
        DGAdRevenueListenerHelper()
    }

    val adABTestListener by lazy {
        DGAdABTestListenerHelper()
    }

    var exceptionHandler: DGAdExceptionHandler? = null
    var cryptoHandler: DGAdCryptoHandler? = null

    fun onException(msg: String) {
        onException(Exception(msg))
    }

    fun onException(exception: Exception) {
        // If no exceptionHandler is set, exceptions and custom keys are dropped without notice.
        exceptionHandler?.onAdException(exception)
    }

    fun setExceptionCustomKey(key: String, value: String) {
        exceptionHandler?.setExceptionCustomKey(key, value)
    }

    //是否在主线程
    private fun isInMainThread() = Looper.getMainLooper() == Looper.myLooper()

    //在主线程执行
    fun postInMain(runnable: Runnable) {
        // On the main thread the runnable runs before this call returns, so cancelRunnable cannot
        // stop it.
        if (isInMainThread()) runnable.run()
        else handler.post(runnable)
    }

    fun postInMain(runnable: Runnable, delayTime: Long) {
        // This always posts, even when called from the main thread, so the delay is honoured.
        handler.postDelayed(runnable, delayTime)
    }

    fun cancelRunnable(runnable: Runnable?) {
        runnable ?: return
        handler.removeCallbacks(runnable)
    }

}
