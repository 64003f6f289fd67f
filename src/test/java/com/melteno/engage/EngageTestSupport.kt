/*
 * Records what the engage jobs send to AppsFlyer, Firebase and ThinkingData, and puts process-wide
 * state back to a fresh start between tests. A test calls Launch.fresh first. It resets static
 * fields and singletons by reflection and installs recording proxies from a new Calls. The test
 * then reads the sent calls from that Calls and uses await for work finished on other threads or
 * the main looper.
 */
package com.melteno.engage

import android.app.Application
import android.os.Looper
import com.cocos2d.melteno.template.IUnityFirebase
import com.cocos2d.melteno.template.UnityFirebase
import com.melteno.billing.UnityIap
import com.melteno.common.AppConfig
import com.melteno.common.AppContext
import com.melteno.common.Event
import com.melteno.engage.growth.core.GrowthConfig
import com.melteno.engage.te.domain.ABTestHelper
import com.melteno.engage.te.domain.ClientDataAnalytics
import com.melteno.engage.te.domain.TeInfo
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.sdk.TA
import com.melteno.sdk.TAForwardingListener
import com.melteno.unityappsflyer.IUnityAppsFlyer
import com.melteno.unityappsflyer.UnityAppsFlyer
import com.zenbevio.melteno.UnityGame
import com.zenbevio.melteno.UnitySta
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the growth and TE jobs hand to AppsFlyer, Firebase and ThinkingData: every call made
 * through their facades' interfaces, in order.
 */
class Calls {
    /**
     * A thread-safe list, because calls can be recorded while the test reads. Each entry is a
     * method name and its arguments.
     */
    val list = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    /**
     * equals, hashCode and toString are answered by identity and not recorded. Every other call is
     * recorded and returns false for boolean, an empty string for String, and null otherwise.
     */
    fun <T> of(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when {
            method.name == "equals" -> proxy === args[0]
            method.name == "hashCode" -> System.identityHashCode(proxy)
            method.name == "toString" -> "Calls(${type.simpleName})"
            else -> {
                list += method.name to (args?.toList() ?: emptyList())
                when (method.returnType) {
                    Boolean::class.javaPrimitiveType -> false
                    String::class.java -> ""
                    else -> null
                }
            }
        }
    })

    /**
     * Argument lists of every recorded call to one method name, in call order; empty if it was
     * never called.
     */
    fun args(method: String) = list.filter { it.first == method }.map { it.second }

    /** AppsFlyer event names, in order. */
    fun appsFlyerEvents() = args("logEvent").map { it[0] } + args("logRevenueEvent").map { it[0] }

    /** ThinkingData events of one name, with their properties. */
    fun tracked(event: String) = args("onTrack").filter { it[0] == event }.map { it[1] as JSONObject }
}

object Launch {
    /**
     * The ThinkingData listener added by the previous fresh call. It is removed before a new one
     * is added, so earlier tests' Calls stop receiving events.
     */
    private var taListener: TAForwardingListener? = null

    /**
     * A new launch of the app in this test JVM: core started on the test's Application, the
     * process-wide state the jobs keep (first-open record, listeners, settings provider, TE init)
     * back to a fresh process, and AppsFlyer, Firebase and ThinkingData recorded.
     */
    fun fresh(): Calls {
        val app: Application = RuntimeEnvironment.getApplication()
        AppContext.getInstance().onCreate(AppConfig(app, false, false, null))
        field(UnitySta::class.java, "sFirstOpen").set(null, null)
        field(UnitySta::class.java, "sAdRevenueListening").set(null, false)
        // The static Events of UnitySta and UnityGame are emptied, so listeners added by earlier
        // tests don't fire again.
        for ((owner, name) in listOf(UnitySta::class.java to "sListeners", UnityGame::class.java to "sListeners",
                UnityGame::class.java to "sListenersEx")) {
            clear(field(owner, name).get(null) as Event<*>)
        }
        clear(field(AppContext::class.java, "appLifecycleEvent").get(AppContext.getInstance()) as Event<*>)
        clear(field(UnityIap::class.java, "callbacks").get(UnityIap.getInstance()) as Event<*>)
        field(AppContext::class.java, "nActivity").set(AppContext.getInstance(), 0)
        field(AppContext::class.java, "isAppDidStop").set(AppContext.getInstance(), true)
        DGAdHandler.adRevenueListener.list.clear()
        DGAdHandler.adManagerListener.list.clear()
        GrowthConfig.setConfigProvider(null)
        field(ABTestHelper::class.java, "isInitialized").set(null, false)
        field(TeInfo::class.java, "INSTANCE").set(null, null)
        field(ClientDataAnalytics::class.java, "isDataFromPrefs").set(ClientDataAnalytics.getInstance(), false)

        val calls = Calls()
        UnityAppsFlyer.setImpl(calls.of(IUnityAppsFlyer::class.java))
        UnityFirebase.setImpl(calls.of(IUnityFirebase::class.java))
        taListener?.let { TA.removeForwardingListener(it) }
        taListener = calls.of(TAForwardingListener::class.java).also { TA.addForwardingListener(it) }
        return calls
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Empties an Event's private listeners list in place; the Event object itself stays where its
     * owner holds it.
     */
    private fun clear(event: Event<*>) = (field(Event::class.java, "listeners").get(event) as MutableList<*>).clear()
}

/** Waits for work on other threads (network replies) and on the main looper. */
fun await(what: String, condition: () -> Boolean) {
    // A 30-second deadline on the monotonic clock. The condition is checked before each wait, so
    // one that is already true returns at once.
    val deadline = System.nanoTime() + 30_000_000_000L
    while (!condition()) {
        if (System.nanoTime() > deadline) fail("timed out waiting for $what")
        // Idling runs callbacks posted to the main looper between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
