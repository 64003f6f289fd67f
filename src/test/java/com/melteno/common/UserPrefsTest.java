/*
 * Checks the once-a-day boolean in UserPrefs. setUp creates the AppContext on the Robolectric
 * Application before any preference is read. The test sets the flag, reads it back the same day,
 * then changes the stored day.
 */
package com.melteno.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserPrefsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(context, false, false, null));
    }

    @Test
    public void dailyValueHoldsOnlyOnTheDayItWasSet() {
        assertFalse(UserPrefs.getBoolForKeyDaily("daily_open", false));
        UserPrefs.setBoolForKeyDaily("daily_open", true);
        assertTrue(UserPrefs.getBoolForKeyDaily("daily_open", false));

        // The day is stored under the key plus "_daily_date". Putting another day's stamp there
        // makes the read fall back to the default, false.
        UserPrefs.setStringForKey("daily_open_daily_date", "20000101");
        assertFalse(UserPrefs.getBoolForKeyDaily("daily_open", false));
    }
}
