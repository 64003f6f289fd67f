/*
 * Checks that AppConfig reads game function settings from a JSON object stored in UserPrefs under
 * AppConfig.SETTINGS_KEY, and that it returns the caller's default for a key the stored object
 * lacks. Before each test, setUp starts the common AppContext on the Robolectric application.
 * Stored values are read in the type of the default passed in, so the string "35.5" comes back as
 * 35.5f and the number 1 comes back as true. A listener added with addListener is called with true
 * when the settings string is stored, and at once if it was stored earlier.
 */
package com.lanvavo.diguogameshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The fully qualified name is needed because an unqualified AppConfig in this package
        // means the class under test, not the common SDK's config.
        AppContext.getInstance().onCreate(new com.melteno.common.AppConfig(context, false, false, null));
    }

    @Test
    public void storedSettingsAreReadAndAbsentOnesGiveTheDefault() {
        // Nothing is stored yet, so each lookup returns the default it was given, whatever that
        // default's type.
        assertTrue(AppConfig.getGameFunctionSetting(context, "event_tracking_is_enable", true));
        assertEquals(100f, AppConfig.getGameFunctionSetting(context, "event_tracking_rate", 100f), 0f);

        // The stored values deliberately differ in type from the defaults read against them: a
        // quoted "35.5" for a float, 1 for a boolean and a number for ta_rate.
        UserPrefs.setStringForKey(AppConfig.SETTINGS_KEY, "{\"event_tracking_is_enable\":false,"
                + "\"event_tracking_rate\":\"35.5\",\"ad_cmp_on\":1,\"test_log_event\":\"a,b\","
                + "\"ta_rate\":30,\"ta_on_DE\":false}");

        assertFalse(AppConfig.getGameFunctionSetting(context, "event_tracking_is_enable", true));
        assertEquals(35.5f, AppConfig.getGameFunctionSetting(context, "event_tracking_rate", 100f), 0f);
        assertTrue(AppConfig.getGameFunctionSetting(context, "ad_cmp_on", false));
        assertEquals("a,b", AppConfig.getGameFunctionSetting(context, "test_log_event", ""));
        // This key is absent from the stored JSON, so the default string comes back even though
        // other settings are now present.
        assertEquals("1:1,7:2", AppConfig.getGameFunctionSetting(context, "sta_ta_banner_time_windows", "1:1,7:2"));
        // getTARate reads ta_rate, so the stored 30 comes back as 30f.
        assertEquals(30f, AppConfig.getTARate(context), 0f);
        // The lowercase "de" still picks up ta_on_DE=false, while "US" has no ta_on_ key stored
        // and is on.
        assertFalse(AppConfig.isTAOn(context, "de"));
        assertTrue(AppConfig.isTAOn(context, "US"));
    }

    @Test
    public void listenersHearWhenTheSettingsArrive() {
        List<Boolean> heard = new ArrayList<>();
        AppConfig.addListener(heard::add);
        // No settings are stored yet, so registering a listener does not call it.
        assertTrue(heard.isEmpty());

        UserPrefs.setStringForKey(AppConfig.SETTINGS_KEY, "{\"ad_cmp_on\":true}");
        // Storing the settings string calls the listener once, with true.
        assertEquals(List.of(true), heard);

        // Once stored, a new listener hears at once.
        AppConfig.addListener(heard::add);
        assertEquals(List.of(true, true), heard);
    }
}
