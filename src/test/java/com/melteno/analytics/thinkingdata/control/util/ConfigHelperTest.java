/*
 * Points ConfigHelper at a local server whose config has the rule id "served", then requests the
 * default label's config twice. The first request returns the bundled config, with rule id
 * "default", and its background fetch reports success. The second returns the fetched copy. Every
 * request calls onResult and then onRefreshSuccess or onRefreshFailure, delivered through the main
 * looper, which waitFor pumps. The boolean argument selects the path: false asks for .prod.json
 * and true for .test.json.
 */
package com.melteno.analytics.thinkingdata.control.util;

import static com.melteno.analytics.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.melteno.analytics.TestSupport;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The TA server config: the bundled asset while nothing is cached, the fetched copy from then on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    private final List<ServerConfiguration> results = new ArrayList<>();
    private final List<String> refreshes = new ArrayList<>();
    private final ConfigHelper.Listener listener = new ConfigHelper.Listener() {
        @Override public void onResult(ServerConfiguration configuration) { results.add(configuration); }
        @Override public void onRefreshSuccess() { refreshes.add("success"); }
        @Override public void onRefreshFailure(String error) { refreshes.add("failure"); }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.startCommonSdk();
        // The served rule id differs from the bundled one, so each result shows which copy it came
        // from.
        server = TestSupport.serve("{\"rules\":[{\"rule_id\":\"served\",\"event_type\":[{\"type\":\"biz\",\"rate\":1}]}]}",
                requests);
        ConfigHelper.setHost("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // The host is a static setting, so it is reset here to keep later tests off the stopped
        // local server.
        ConfigHelper.setHost("https://res.config.example");
        server.stop(0);
    }

    @Test
    public void theBundledConfigServesUntilAFetchedOneIsCached() {
        ConfigHelper.requestServerConfig(listener, TALabel.DEFAULT, false);
        // Both callbacks must arrive: onResult with the bundled copy, and the refresh outcome of
        // the fetch.
        waitFor(() -> results.size() == 1 && refreshes.size() == 1);
        assertEquals("default", results.get(0).getRules().get(0).getRuleId());
        assertEquals("success", refreshes.get(0));
        assertEquals("/platform/ta/solitaire.spider.card.free.mania.prod.json", requests.get(0));

        // This time the copy fetched by the first request is returned, and this request's fetch
        // asks for the test path.
        ConfigHelper.requestServerConfig(listener, TALabel.DEFAULT, true);
        waitFor(() -> results.size() == 2 && refreshes.size() == 2);
        assertEquals("served", results.get(1).getRules().get(0).getRuleId());
        assertEquals("/platform/ta/solitaire.spider.card.free.mania.test.json", requests.get(1));
    }
}
