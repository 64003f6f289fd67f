/*
 * Starts the server process, sets up AppContext and MeltenoGameShow, and then inits BaseLink,
 * which fetches its rate-control config from that server. The test waits until the fetched JSON
 * appears in UserPrefs under baselink_analytics_server_config_key. It then checks that the cached
 * string deserializes into a ServerConfiguration whose first rule id is "cdn", and that the server
 * log shows the request answered with 200.
 */
package com.melteno.baselink;

import static com.melteno.analytics.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.rate_control.config.ServerConfiguration;
import com.melteno.rate_control.util.ConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServerProcess;

/** BaseLink's rate-control config: the copy its config server serves is cached for the next start. */
@RunWith(RobolectricTestRunner.class)
public class BaseLinkConfigTest {

    @Test
    public void theServedConfigIsCached() throws Exception {
        StandInServerProcess.start();
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(app, true, false, "none"));
        MeltenoGameShow.setContext(app);

        BaseLinkHelper.initBaseLink("test-app-id", "test-sign-key", null);

        // The fetch runs off the test thread, so waitFor polls UserPrefs until the cache key is
        // written instead of reading it straight after init.
        waitFor(() -> UserPrefs.getStringForKey("baselink_analytics_server_config_key", null) != null);
        String cached = UserPrefs.getStringForKey("baselink_analytics_server_config_key", null);
        assertEquals("cdn", ConfigHelper.deserialize(cached, ServerConfiguration.class).getRules().get(0).getRuleId());
        assertTrue(StandInServerProcess.log().contains(
                "GET https://res.analytics.example/platform/data_hub/solitaire.spider.card.free.mania.test.json -> 200"));
    }
}
