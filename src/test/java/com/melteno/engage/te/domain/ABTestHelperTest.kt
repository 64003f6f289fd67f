/*
 * Exercises ABTestHelper against StandInServerProcess. Each test starts from Launch.fresh and
 * initTEApi, then requests templates or activity configs and waits for replies seen through the
 * recorded ThinkingData calls. The tests check the stored treatment, group-entry events,
 * activation by level, payment totals, reply signature checks and the debug warning dialog.
 */
package com.melteno.engage.te.domain

import android.app.Activity
import android.app.Application
import com.melteno.common.AppConfig
import com.melteno.common.AppContext
import com.melteno.engage.Calls
import com.melteno.engage.Launch
import com.melteno.engage.await
import com.melteno.engage.te.api.TEClient
import com.melteno.engage.te.api.TESDKCallback
import com.melteno.engage.te.model.TEStrategyInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.StandInServerProcess

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ABTestHelperTest {
    /**
     * Set before each test to the recorded facade calls of that launch.
     */
    private lateinit var calls: Calls

    @Before
    fun launch() {
        StandInServerProcess.start()
        // Launch.fresh resets ABTestHelper and TeInfo state, so each test sets up TE anew.
        calls = Launch.fresh()
        // Game key, app key, key number (as stubs/server/cb-conf-svr.example.keys has them), timeout.
        ABTestHelper.initTEApi("game-1", APP_KEY, "1", 10, false)
    }

    private fun requestABTest(vararg tplIds: String) {
        // The third argument is the JSON of client attributes, country US and version 1.0, sent
        // with the request.
        ABTestHelper.requestABTest(arrayOf(*tplIds), "user-1", """{"countryCode":"US","appVersion":"1.0"}""")
        // Replies arrive off the test thread. The wait ends when two SDK_getConfig_response events
        // are tracked, whether one template id is passed or two.
        await("both config replies") { calls.tracked("SDK_getConfig_response").size == 2 }
    }

    @Test
    fun requestABTestStoresTheServedTreatmentAndEntersItsGroup() {
        requestABTest("tpl_daily_bonus", "tpl_hint_price")

        assertTrue(calls.tracked("SDK_getConfig_response").all { it.getBoolean("result") })
        assertTrue(ABTestHelper.isInABTest("tpl_daily_bonus"))
        assertEquals("""{"coins":150}""", ABTestHelper.getConfigParams("tpl_daily_bonus"))
        val enter = calls.tracked("enter_group").single()
        assertEquals("tpl_daily_bonus", enter.getString("template_id"))
        assertEquals(12, enter.getInt("ab_group_id"))
        // Client activation is still pending: the template's plain strategy applies.
        assertFalse(ABTestHelper.isInABTest("tpl_hint_price"))
        assertEquals("""{"price":20}""", ABTestHelper.getConfigParams("tpl_hint_price"))

        // The game ends the test: back to the plain strategy.
        ABTestHelper.setABTestOver("tpl_daily_bonus")
        assertFalse(ABTestHelper.isInABTest("tpl_daily_bonus"))
        assertEquals("""{"coins":100}""", ABTestHelper.getConfigParams("tpl_daily_bonus"))
    }

    @Test
    fun clientActivationEntersTheGroupOnlyWhenTheConditionsHold() {
        requestABTest("tpl_hint_price")

        // The config asks for level 5 or more in US or CA.
        ABTestHelper.setLevel(4)
        // Level 4 fails the condition, so no activation event is tracked and the plain strategy
        // still applies.
        assertTrue(calls.tracked("enter_group_activate").isEmpty())
        assertFalse(ABTestHelper.isInABTest("tpl_hint_price"))

        ABTestHelper.setLevel(5)
        // Level 5 meets it: enter_group_activate is tracked at once, and enter_group follows after
        // the activation reply.
        assertEquals("tpl_hint_price", calls.tracked("enter_group_activate").single().getString("template_id"))
        await("the activation") { calls.tracked("enter_group").isNotEmpty() }
        assertEquals(21, calls.tracked("enter_group").single().getInt("ab_group_id"))
        assertTrue(ABTestHelper.isInABTest("tpl_hint_price"))
        assertEquals("""{"price":10}""", ABTestHelper.getConfigParams("tpl_hint_price"))
    }

    @Test
    fun singlePaymentsAddUpOnTheRestoredTotal() {
        // The restored total 10 plus payments of 2.5 and 1.5 gives 14.
        ABTestHelper.setOldPayAmount(10f)
        ABTestHelper.setSinglePayAmount(2.5f)
        ABTestHelper.setSinglePayAmount(1.5f)
        assertEquals(14f, TeInfo.getInstance().clientActivateData.totalPaidAmount, 1e-4f)
    }

    @Test
    fun aReplyIsAcceptedOnlyWithTheServersSignature() {
        val results = mutableListOf<String>()
        val callback = object : TESDKCallback<List<TEStrategyInfo>> {
            override fun onSuccess(data: List<TEStrategyInfo>) {
                // Success records the strategy ids joined together and an error records
                // code:message, so each reply adds exactly one entry.
                results += data.joinToString { it.strategyId.toString() }
            }

            override fun onError(code: String, msg: String) {
                results += "$code:$msg"
            }
        }
        ABTestHelper.requestActivity(arrayOf("tpl_daily_bonus"), "instance-1", "user-1", callback)
        // This first request is signed with the key from initTEApi, so the server's signature
        // verifies.
        await("the reply") { results.size == 1 }

        // A client that signs with another key than the server's reads the server's tsn as wrong.
        TEClient.initialize("https://cb-conf-svr.example", "game-1", "another-key", "1", 10)
        ABTestHelper.requestActivity(arrayOf("tpl_hint_price"), "instance-1", "user-1", callback)
        await("the reply") { results.size == 2 }

        assertEquals(listOf("daily_bonus_base", ":error:Server tsn verification failed"), results)
        // The rejected reply stores no activity config for tpl_hint_price.
        assertEquals("", ABTestHelper.getActivityConfigParams("tpl_hint_price"))
    }

    @Test
    fun aTemplateTheServerLeavesOutShowsTheWarningDialog() {
        // A debug app with its game activity on screen, where TE shows its warnings.
        AppContext.getInstance().onCreate(AppConfig(RuntimeEnvironment.getApplication(), true, false, null))
        AppContext.getInstance().setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())

        ABTestHelper.requestActivity(arrayOf("tpl_missing"), "instance-1", "user-1", null)
        // ShadowAlertDialog keeps the latest dialog created; the wait ends once the reply leaving
        // out tpl_missing has shown it.
        await("the warning") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("tpl_missing"))
    }

    private companion object {
        /**
         * The app key initTEApi signs with; it must match the server's key for replies to verify.
         */
        const val APP_KEY = "te-local-app-key"
    }
}
