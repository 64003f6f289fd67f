/*
 * Builds a ServerConfiguration with ConfigHelper.deserialize from a JSON string that uses unquoted
 * keys and single quotes. Each case then starts a fresh AnalyticsThinkingData instance under a
 * unique app id with a ServerControl on it, tracks events, and checks in the ThinkingData log
 * which of them were sent. The rules cover rates per event type, lifecycle rates, app version
 * bounds, a user tag against a country, and a whitelist. The last case covers DefaultControl,
 * whose first decision for a legacy user is kept in prefs.
 */
package com.melteno.analytics.thinkingdata.control;

import static com.melteno.analytics.TestSupport.taRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melteno.analytics.TestSupport;
import com.melteno.analytics.thinkingdata.AnalyticsThinkingData;
import com.melteno.analytics.thinkingdata.Info;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingDataListener;
import com.melteno.analytics.thinkingdata.control.config.DefaultConfiguration;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.melteno.analytics.thinkingdata.control.util.ConfigHelper;
import com.melteno.common.UserPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ThinkingData rate control decides, from a server configuration, which events reach the
 * SDK. Each case starts its own instance, as TAHelper starts the default one.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerControlTest {

    /**
     * The counter is static because JUnit makes a new test object for each method, and a per-class
     * counter gives every start its own app id.
     */
    private static int sInstances = 0;
    private String appId;

    @Before
    public void setUp() {
        TestSupport.startCommonSdk();
    }

    /** Starts an instance under the given config and tracks the two events. */
    private void start(String config, String... events) {
        // The third start in a run gets "rate-control-3", so sent() sees only this instance's log
        // lines.
        appId = "rate-control-" + (++sInstances);
        AnalyticsThinkingData ta = new AnalyticsThinkingData(TALabel.FIRST_PARTY);
        ta.init(appId, "https://ta-receiver.example");
        ta.setEnableTrackEventType(true);
        ServerConfiguration configuration = ConfigHelper.deserialize(config, ServerConfiguration.class);
        ta.start(new ServerControl(TALabel.FIRST_PARTY, configuration, new RateControlListener() {
            // The listener always reports on, so only the configuration decides what is sent.
            @Override public boolean isOn() { return true; }
            @Override public void onMatchingSuccess() { }
        }), new ThinkingDataListener() {
            // Install day 0 falls inside every lifecycle entry below, since all of them start at
            // from_day 0.
            @Override public int getUserInstallDay() { return 0; }
            @Override public JSONObject onWillTrackEvent(String event, JSONObject properties) { return properties; }
        });
        for (String event : events) {
            ta.track(event, new JSONObject());
        }
    }

    private boolean sent(String event) {
        // An event counts as sent if at least one "[appId] track <event> " line was logged for
        // this instance.
        return !taRecords(appId, "track " + event).isEmpty();
    }

    @Test
    public void eventTypesKeepAndDropEventsByTheirRate() {
        // level_start is listed under core at rate 1, while tap is in no list and is dropped, just
        // as biz at rate 0 would drop it.
        start("{rules:[{rule_id:'r', event_type:["
                + "{type:'core', rate:1, events:['level_start']},"
                + "{type:'biz', rate:0, events:[]}]}]}", "level_start", "tap");
        assertTrue(sent("level_start"));
        assertFalse(sent("tap"));
    }

    @Test
    public void aLifecycleRateCapsTheEventRate() {
        // The whole-lifecycle rate of 0 from day 0 drops tap even though biz has rate 1.
        start("{rules:[{rule_id:'r', event_type:[{type:'biz', rate:1}]}],"
                + " rate_whole_LC:[{from_day:0, rate:0}]}", "tap");
        assertFalse(sent("tap"));

        // The rule's own rate_special_LC of 1 takes precedence over the whole-lifecycle 0, so tap
        // is sent.
        start("{rules:[{rule_id:'r', event_type:[{type:'biz', rate:1}],"
                + " rate_special_LC:[{from_day:0, rate:1}]}], rate_whole_LC:[{from_day:0, rate:0}]}", "tap");
        assertTrue(sent("tap"));
    }

    @Test
    public void appVersionRulesMatchTheInstalledVersion() {
        // The app's versionName is 1.0.
        start("{rules:[{rule_id:'r', app_version:{max_version:'0.9'}, event_type:[{type:'biz', rate:1}]}]}", "tap");
        assertFalse(sent("tap"));

        // The installed 1.0 passes all three bounds, so min 1.0, max 1.0.0 and a list containing
        // 1.0 all accept it.
        start("{rules:[{rule_id:'r', app_version:{min_version:'1.0', max_version:'1.0.0', version_list:['1.0']},"
                + " event_type:[{type:'biz', rate:1}]}]}", "tap");
        assertTrue(sent("tap"));
    }

    @Test
    public void aUserTagRuleOutranksACountryRuleAndWhitelistedUsersAreAlwaysOn() {
        Info.setUserTag("whale");
        Info.setCountryCode("US");
        // The tag rule matches "whale" in its comma-separated list and wins over the country rule,
        // despite that rule's later created_time, so its rate of 0 drops tap.
        start("{rules:[{rule_id:'country', countries:['us'], created_time:2, event_type:[{type:'biz', rate:1}]},"
                + " {rule_id:'tag', user_tag:'minnow, whale', created_time:1, event_type:[{type:'biz', rate:0}]}]}", "tap");
        assertFalse(sent("tap"));

        Info.setAccountId("tester-1");
        try {
            // The only rule has a tag that does not match and rate 0, yet the whitelisted account
            // id still gets tap sent.
            start("{rules:[{rule_id:'r', user_tag:'nobody', event_type:[{type:'biz', rate:0}]}], whitelist:['tester-1']}", "tap");
            assertTrue(sent("tap"));
        } finally {
            Info.setAccountId("");
            Info.setCountryCode("");
        }
    }

    @Test
    public void legacyUsersAreSampledOnceByTheLocalRate() {
        // A rate of 0f: the draw made on the first isOn call can only come out off.
        DefaultControl dropped = new DefaultControl(TALabel.DEFAULT, new DefaultConfiguration(0f), null);
        // Before any isOn call the user is not yet marked as legacy.
        assertFalse(DefaultControl.isLegacyUser(TALabel.DEFAULT));
        assertFalse(dropped.isOn());
        // The first isOn call both draws and marks the user as legacy.
        assertTrue(DefaultControl.isLegacyUser(TALabel.DEFAULT));
        // The draw is kept: a new control on the next launch stays off whatever its rate.
        assertFalse(new DefaultControl(TALabel.DEFAULT, new DefaultConfiguration(100f), null).isOn());

        // With TA_USER_ENABLED stored as true, a control at rate 0 is on.
        UserPrefs.setBoolForKey("TA_USER_ENABLED", true);
        assertTrue(new DefaultControl(TALabel.DEFAULT, new DefaultConfiguration(0f), null).isOn());
    }
}
