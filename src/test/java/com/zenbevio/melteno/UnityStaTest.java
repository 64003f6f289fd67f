/*
 * Tests UnitySta's per-launch open record, its day counters in UserPrefs, its ad-revenue total fed
 * by DGAdHandler's revenue listener, and its token ids. The open is kept in the static sFirstOpen,
 * so setUp clears that field through reflection and recreates AppContext, letting each test see a
 * fresh launch.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.utils.DGAdHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnityStaTest {

    @Before
    public void setUp() throws Exception {
        // The app open is recorded once per process; each test starts a fresh launch.
        Field firstOpen = UnitySta.class.getDeclaredField("sFirstOpen");
        firstOpen.setAccessible(true);
        firstOpen.set(null, null);
        AppContext.getInstance().onCreate(new AppConfig(RuntimeEnvironment.getApplication(), false, false, null));
    }

    @Test
    public void appOpenIsRecordedOncePerLaunchAndCountedByDay() {
        assertTrue(UnitySta.isFirstOpen());
        // An open stored on an earlier day: today starts a new day's count.
        UserPrefs.setStringForKey("sta_last_open_day", "20000101");
        UserPrefs.setIntegerForKey("sta_open_times_daily", 5);
        UserPrefs.setIntegerForKey("sta_open_days", 2);
        long before = System.currentTimeMillis();

        UnitySta.onAppOpen("1.0", 1);
        // The second call in the same launch is ignored: a stored count of 5 from an earlier day
        // becomes 1, not 2, and open days go from 2 to 3.
        UnitySta.onAppOpen("1.0", 1);

        assertTrue(UnitySta.isFirstOpen());
        assertEquals(1, UnitySta.getAppOpenTimesDaily());
        assertEquals(3, UnitySta.getAppOpenDays());
        // No activation time was stored, so onAppOpen sets it to now, which makes this day 1 of
        // the install.
        assertEquals(1, UnitySta.getAppTotalDays());
        assertTrue(UnitySta.getAppActivateTime() >= before);

        List<Boolean> heard = new ArrayList<>();
        // A new listener is called at once with the current first-open value.
        UnitySta.addListener(heard::add);
        assertEquals(List.of(true), heard);

        // Activated three days ago: day 4 of the install.
        UserPrefs.setLongForKey("sta_activate_time", System.currentTimeMillis() - 3 * 86_400_000L);
        // Total days are the whole days since activation plus one.
        assertEquals(4, UnitySta.getAppTotalDays());
    }

    @Test
    public void paidAdRevenueIsAddedToTheTotalWhileEnabled() {
        UnitySta.setAdRevenueEnabled(true);
        DGAdInfo paid = new DGAdInfo();
        paid.setRevenue(0.25);
        DGAdHandler.INSTANCE.getAdRevenueListener().onAdRevenuePaid(paid);
        // An info with no revenue set adds nothing, so the total stays at 0.25.
        DGAdHandler.INSTANCE.getAdRevenueListener().onAdRevenuePaid(new DGAdInfo());
        assertEquals(0.25, UnitySta.getAdRevenue(), 1e-12);

        UnitySta.setAdRevenueEnabled(false);
        // With revenue turned off, the paid amount is ignored and the total stays 0.25.
        DGAdHandler.INSTANCE.getAdRevenueListener().onAdRevenuePaid(paid);
        assertEquals(0.25, UnitySta.getAdRevenue(), 1e-12);
    }

    @Test
    public void eachTokenKeepsItsOwnId() {
        int a = UnitySta.getTokenId("token-a");
        int b = UnitySta.getTokenId("token-b");
        assertNotEquals(a, b);
        // Ids are kept per token: asking again for token-a returns the same id.
        assertEquals(a, UnitySta.getTokenId("token-a"));
    }
}
