/*
 * Runs per-channel setup hooks around Max initialisation by reflectively calling methods on Kotlin
 * singleton helpers that live in separate mediation modules. beforeMaxInit and afterMaxInit each
 * call their helpers one after another in a fixed order, each call wrapped so that a missing class
 * or a failing method is logged and reported through the shared exception handler without stopping
 * the remaining calls. The invoker is a parameter, so another ReflectionInvoker can replace the
 * default lookup.
 */
package com.melteno.strategy.max

import android.content.Context
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog

/**
 * 通过反射完成 Max 包体内渠道的初始化调用。
 */
object MaxChannelInitializer {

    fun beforeMaxInit(invoker: ReflectionInvoker = DefaultReflectionInvoker) {
        invokeSafely("Max 大渠道 beforeMaxInit 失败") {
            invoker.invoke(BIG_MEDIATION_HELPER, "beforeMaxInit")
        }
        invokeSafely("Max 中渠道 beforeMaxInit 失败") {
            invoker.invoke(MIDDLE_MEDIATION_HELPER, "beforeMaxInit")
        }
        invokeSafely("Max 小渠道 beforeMaxInit 失败") {
            invoker.invoke(LOW_MEDIATION_HELPER, "beforeMaxInit")
        }
        invokeSafely("Max 俄罗斯渠道 beforeMaxInit 失败") {
            invoker.invoke(RUSSIA_MEDIATION_HELPER, "beforeMaxInit")
        }
    }

    /**
     * Only the middle helper receives the context and Amazon app key, matched to a (Context,
     * String) signature; the InMobi upload receives the context alone, and null values are passed
     * through unchanged.
     */
    fun afterMaxInit(
        context: Context?,
        amazonAppKey: String?,
        invoker: ReflectionInvoker = DefaultReflectionInvoker,
    ) {
        invokeSafely("Max 大渠道 afterMaxInit 失败") {
            invoker.invoke(BIG_MEDIATION_HELPER, "afterMaxInit")
        }
        invokeSafely("Max 中渠道 afterMaxInit 失败") {
            invoker.invoke(
                MIDDLE_MEDIATION_HELPER,
                "afterMaxInit",
                arrayOf(Context::class.java, String::class.java),
                context,
                amazonAppKey
            )
        }
        invokeSafely("Max 小渠道 afterMaxInit 失败") {
            invoker.invoke(LOW_MEDIATION_HELPER, "afterMaxInit")
        }
        invokeSafely("Max 俄罗斯渠道 afterMaxInit 失败") {
            invoker.invoke(RUSSIA_MEDIATION_HELPER, "afterMaxInit")
        }
        invokeSafely("Max inmobi 初始化失败") {
            invoker.invoke(
                INMOBI_HELPER,
                "inmobiDataUpload",
                arrayOf(Context::class.java),
                context
            )
        }
    }

    /**
     * Catches Exception, not Throwable, so Errors such as NoClassDefFoundError still propagate,
     * while a helper class absent from the build throws ClassNotFoundException and is caught; if
     * exceptionHandler is null only the log line is written.
     */
    private fun invokeSafely(message: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            DGAdLog.e(TAG, message)
            DGAdHandler.exceptionHandler?.onAdException(e)
        }
    }

    private object DefaultReflectionInvoker : ReflectionInvoker {
        override fun invoke(
            className: String,
            methodName: String,
            parameterTypes: Array<Class<*>>,
            vararg args: Any?,
        ) {
            // Reads the static INSTANCE field that a Kotlin object declaration generates, so the
            // target must be an object; getMethod finds only public methods whose parameter types
            // match exactly.
            val targetClass = Class.forName(className)
            val instance = targetClass.getDeclaredField("INSTANCE").get(null)
            targetClass.getMethod(methodName, *parameterTypes).invoke(instance, *args)
        }
    }

    /**
     * parameterTypes defaults to empty so no-argument methods need only class and method name;
     * args must line up with parameterTypes.
     */
    interface ReflectionInvoker {
        fun invoke(
            className: String,
            methodName: String,
            parameterTypes: Array<Class<*>> = emptyArray(),
            vararg args: Any?,
        )
    }

    private const val TAG = "MaxChannelInitializer"
    private const val BIG_MEDIATION_HELPER = "com.melteno.bigmediationcombine.DGBigMediationHelper"
    private const val MIDDLE_MEDIATION_HELPER = "com.melteno.middlemediationcombine.DGMiddleMediationHelper"
    private const val LOW_MEDIATION_HELPER = "com.melteno.lowmediationcombine.DGLowMediationHelper"
    private const val RUSSIA_MEDIATION_HELPER = "com.melteno.russiamediationcombine.DGRussiaMediationHelper"
    private const val INMOBI_HELPER = "com.melteno.inmobiadapter.InmobiHelper"
}
