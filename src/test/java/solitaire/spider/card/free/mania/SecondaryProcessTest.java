/*
 * Starts App as if in its :push process and checks that nothing is set up there: no app config,
 * isInited() false and no ThinkingData init line.
 */
package solitaire.spider.card.free.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.melteno.common.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = SecondaryProcessTest.PushProcessApp.class)
public class SecondaryProcessTest {

    /** The app started in its push service's process. */
    public static class PushProcessApp extends App {
        @Override
        protected void attachBaseContext(Context base) {
            // Set before super.attachBaseContext, so everything App does from there on already
            // sees the :push name.
            ShadowApplication.setProcessName(base.getPackageName() + ":push");
            super.attachBaseContext(base);
        }
    }

    @Test
    public void otherProcessesSetNoSdkUp() {
        assertNull(AppContext.getInstance().getAppConfig());
        assertFalse(MeltenoGameShow.isInited());
        // Reads the same captured log that must show one init line in AppStartTest.
        assertEquals(0, AppStartTest.count("ThinkingAnalyticsSDK", "init"));
    }
}
