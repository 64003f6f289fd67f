package com.melteno.rate_control;

import static com.melteno.analytics.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melteno.analytics.TestSupport;
import com.melteno.rate_control.config.ServerConfiguration;
import com.melteno.rate_control.util.ConfigHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The generic rate control that BaseLink uses: its config source and its rule choice.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerControlTest {

    private final List<String> reported = new ArrayList<>();
    private String userTag = "";
    private String appVersion = "1.5";

    private final RateControlContext context = new RateControlContext() {
        @Override public String getUuid() { return "uuid-1"; }
        @Override public String getAccountId() { return null; }
        @Override public String getDeviceId() { return "device-1"; }
        @Override public String getCountryCode() { return "US"; }
        @Override public String getAppVersion() { return appVersion; }
        @Override public String getUserTag() { return userTag; }
        @Override public int getUserInstallDay() { return 3; }
        @Override public boolean isLogEnabled() { return true; }
        @Override public boolean isDebug() { return false; }
    };

    private ConfigHelper.Configuration helperConfig(String host) {
        return new ConfigHelper.Configuration.Builder(RuntimeEnvironment.getApplication(), host, "/platform/data_hub/", "app")
                .assetFileName("baselink_analytics_server_config.json")
                .cacheKey("test_cache_key")
                .userEnableKey("test_user_enable")
                .build();
    }

    private ServerControl control(String config) {
        return new ServerControl(ConfigHelper.deserialize(config, ServerConfiguration.class), context,
                (event, metadata) -> reported.add(event + " " + metadata), helperConfig("https://res.analytics.example"));
    }

    @Before
    public void setUp() {
        TestSupport.startCommonSdk();
    }

    @Test
    public void theMostSpecificRuleDecidesEachEventByItsType() throws Exception {
        userTag = "whale";
        ServerControl control = control("{rules:["
                + "{rule_id:'country', countries:['us'], created_time:2, event_type:[{type:'biz', rate:1}]},"
                + "{rule_id:'tag', user_tag:'whale', created_time:1, event_type:["
                + "{type:'core', rate:1, events:['level_start']}, {type:'biz', rate:0}]}],"
                + " rate_whole_LC:[{from_day:0, rate:0}, {from_day:3, rate:1}]}");

        assertTrue(control.isOn());
        assertTrue(control.isEventOnWithName("level_start"));
        assertFalse(control.isEventOnWithName("tap"));
        assertEquals(1, reported.size());
        JSONObject metadata = new JSONObject(reported.get(0).substring("event_meta_cfg ".length()));
        assertEquals("tag", metadata.getString("rule_id"));
        assertTrue(metadata.getBoolean("core_result"));
        assertFalse(metadata.getBoolean("biz_result"));
    }

    @Test
    public void versionsCompareByNumberAndTheUserSwitchOverridesTheRules() {
        String config = "{rules:[{rule_id:'new', app_version:{min_version:'1.10'}, event_type:[{type:'biz', rate:1}]}]}";
        ServerControl control = control(config);
        assertFalse(control.isOn());
        control.userEnable(true);
        assertTrue(control.isOn());
        assertTrue(control(config).isUserEnabled());
        assertTrue(reported.isEmpty());

        appVersion = "1.10.2";
        assertTrue(control(config).isOn());
        assertEquals(1, reported.size());
    }

    @Test
    public void theBundledConfigServesUntilAFetchedOneIsCached() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = TestSupport.serve("{\"rules\":[{\"rule_id\":\"served\"}]}", requests);
        List<String> results = new ArrayList<>();
        ConfigHelper.Listener listener = new ConfigHelper.Listener() {
            @Override public void onResult(ServerConfiguration config) { results.add(config.getRules().get(0).getRuleId()); }
            @Override public void onRefreshSuccess(String event, JSONObject params) { results.add(event); }
            @Override public void onRefreshFailure(String message) { results.add("failure " + message); }
        };
        try {
            ConfigHelper.Configuration config = helperConfig("http://127.0.0.1:" + server.getAddress().getPort());
            ConfigHelper.requestServerConfig(config, listener);
            waitFor(() -> results.size() == 2);
            ConfigHelper.requestServerConfig(config, listener);
            waitFor(() -> results.size() == 4);
        } finally {
            server.stop(0);
        }
        assertEquals("default", results.get(0));
        assertEquals("event_meta_cdn_fetch", results.get(1));
        assertEquals("served", results.get(2));
        assertEquals("/platform/data_hub/app.prod.json", requests.get(0));
    }
}
