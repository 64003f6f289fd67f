package com.melteno.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lanvavo.diguogameshow.FGUserDefault;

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
    public void valuesAreKeptInThePreferencesFile() {
        assertFalse(UserPrefs.contains("count"));
        assertEquals(7, UserPrefs.getIntegerForKey("count", 7));

        UserPrefs.setIntegerForKey("count", 3);
        UserPrefs.setLongForKey("time", 1234567890123L);
        UserPrefs.setDoubleForKey("revenue", 0.1 + 0.2);
        UserPrefs.setFloatForKey("rate", 0.5f);
        UserPrefs.setStringForKey("name", "abc");
        UserPrefs.setBoolForKey("flag", true);

        assertTrue(UserPrefs.contains("count"));
        assertEquals(3, UserPrefs.getIntegerForKey("count", 0));
        assertEquals(1234567890123L, UserPrefs.getLongForKey("time", 0L));
        assertEquals(0.1 + 0.2, UserPrefs.getDoubleForKey("revenue", 0.0), 0.0);
        assertEquals(0.5f, UserPrefs.getFloatForKey("rate", 0f), 0f);
        assertEquals("abc", UserPrefs.getStringForKey("name", null));
        assertTrue(UserPrefs.getBoolForKey("flag", false));
        // A fresh reader of the same file sees what was stored.
        assertEquals(3, context.getSharedPreferences(UserPrefs.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("count", 0));
    }

    @Test
    public void dailyValueHoldsOnlyOnTheDayItWasSet() {
        assertFalse(UserPrefs.getBoolForKeyDaily("daily_open", false));
        UserPrefs.setBoolForKeyDaily("daily_open", true);
        assertTrue(UserPrefs.getBoolForKeyDaily("daily_open", false));

        UserPrefs.setStringForKey("daily_open_daily_date", "20000101");
        assertFalse(UserPrefs.getBoolForKeyDaily("daily_open", false));
    }

    @Test
    public void gameModuleStoreIsSeparateAndKeepsValues() {
        FGUserDefault.setBoolForKey("tracked", true);
        FGUserDefault.setStringForKey("props", "{\"a\":1}");
        FGUserDefault.setLongForKey("first_open", 42L);

        assertTrue(FGUserDefault.getBoolForKey("tracked", false));
        assertEquals("{\"a\":1}", FGUserDefault.getStringForKey("props", ""));
        assertEquals(42L, FGUserDefault.getLongForKey("first_open", 0));
        assertFalse(UserPrefs.contains("tracked"));
    }
}
