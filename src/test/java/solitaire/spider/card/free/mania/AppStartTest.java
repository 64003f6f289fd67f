/*
 * Checks what App has set up in the main process once Robolectric has created it: an app config,
 * isInited() true, and one setup line each from Crashlytics, the attribution event in Firebase
 * Analytics and ThinkingData. The count and awaitTA helpers here are shared by the other tests.
 */
package solitaire.spider.card.free.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.common.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The app as Android starts it in its main process. Each test class of the app runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AppStartTest {

    /** How many lines logged under the tag hold all the texts. */
    static long count(String tag, String... texts) {
        // A line counts when its message contains every text; with no texts at all, allMatch is
        // true and every line of the tag counts.
        return ShadowLog.getLogsForTag(tag).stream()
                .filter(l -> java.util.Arrays.stream(texts).allMatch(l.msg::contains)).count();
    }

    /** ThinkingData tracks once its rate control has been read, which the app does in the background. */
    static void awaitTA() throws InterruptedException {
        // Up to 200 polls 20 ms apart, about 4 s, idling the main looper each time; on timeout it
        // returns quietly and the caller's asserts fail instead.
        for (int i = 0; i < 200 && !ThinkingData.sharedInstance(TALabel.DEFAULT).isOn(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void applicationSetsTheSdksUp() {
        assertNotNull(AppContext.getInstance().getAppConfig());
        assertTrue(MeltenoGameShow.isInited());
        assertEquals(1, count("FirebaseCrashlytics", "initEventTracking..."));
        assertEquals(1, count("FirebaseAnalytics", "\"sdk_name\":\"attribution\""));
        assertEquals(1, count("ThinkingAnalyticsSDK", "init"));
    }
}
