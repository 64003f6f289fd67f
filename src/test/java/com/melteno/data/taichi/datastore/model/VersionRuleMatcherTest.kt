/*
 * Matches a table of version rules against feature version 2 and compares the whole result map at
 * once, so one failure shows every rule that disagrees.
 */
package com.melteno.data.taichi.datastore.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionRuleMatcherTest {

    @Test
    fun rulesMatchTheFeatureVersion() {
        // Null and empty rules match. "> = 3", the single "=3", "~2" and ">=x" are all expected
        // not to match.
        val rules = mapOf(
            null to true, "" to true, ">=2" to true, "> = 3" to false, "<2" to false, "<=2" to true,
            "==2" to true, "=3" to false, ">1 && <3" to true, ">2 && <5" to false,
            "<1 || >=2" to true, "<1 || >3 && <5" to false, "~2" to false, ">=x" to false,
        )
        assertEquals(rules, rules.mapValues { (rule, _) -> VersionRuleMatcher.matches(2, rule) })
    }
}
