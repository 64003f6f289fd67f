/*
 * Gives each AppsFlyer test fresh state. setUp restarts AppContext and clears, by reflection,
 * DGAppsFlyer's static instance and ThinkingData's static map of instances. It then installs a new
 * UnityAppsFlyerImpl behind UnityAppsFlyer and removes the conversion-data system property. login
 * initializes the default ThinkingData instance with a control that lets everything through, logs
 * the account in, and idles the main looper so the login listeners can pass the id on. events
 * parses the "logEvent <name> <json>" lines logged under the AppsFlyer tag.
 */
package com.melteno.appsflyer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.melteno.analytics.thinkingdata.AnalyticsThinkingData;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.control.IRateControl;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.unityappsflyer.UnityAppsFlyer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared by the AppsFlyer tests: a fresh common SDK, DGAppsFlyer and ThinkingData for each test,
 * the ThinkingData login that hands the customer user id on, and what the AppsFlyer stand-in
 * logged.
 */
public final class AppsFlyerTestSupport {
    /** The dev key in the manifest's meta-data. */
    public static final String DEV_KEY = "local-dev-key";

    private AppsFlyerTestSupport() {
    }

    public static void setUp() throws ReflectiveOperationException {
        AppContext.getInstance().onCreate(new AppConfig(RuntimeEnvironment.getApplication(), false, false, "none"));
        // DGAppsFlyer and ThinkingData keep one instance per process: each test starts new ones.
        Field instance = DGAppsFlyer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null drops the previous test's object.
        instance.set(null, null);
        Field thinkingData = ThinkingData.class.getDeclaredField("sInstances");
        thinkingData.setAccessible(true);
        ((Map<?, ?>) thinkingData.get(null)).clear();
        UnityAppsFlyer.setImpl(new UnityAppsFlyerImpl());
        // A system property lasts for the whole JVM, so conversion data set by an earlier test
        // would otherwise still be there.
        System.clearProperty(AppsFlyerLib.CONVERSION_DATA_PROPERTY);
    }

    /** Logs the player in to ThinkingData, whose login listeners pass the id on. */
    public static void login(String accountId) {
        AnalyticsThinkingData ta = ThinkingData.sharedInstance(TALabel.DEFAULT);
        ta.init("local-ta-app-id", "https://ta-receiver.example");
        // Every check returns true, so no event, event type or user is filtered out before login.
        ta.start(new IRateControl() {
            @Override public boolean isOn() { return true; }
            @Override public boolean isEventOnWithName(String event) { return true; }
            @Override public boolean isEventOnWithType(String eventType) { return true; }
            @Override public boolean isUserEnabled() { return true; }
            @Override public void userEnable(boolean enabled) { }
            @Override public String getEventType(String eventName) { return ""; }
        }, null);
        // login must follow init and start on the same instance.
        ta.login(accountId);
        // Idling runs the callbacks the login listeners posted to the main thread.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The values of each event of that name that reached the stand-in, oldest first. */
    public static List<JSONObject> events(String name) {
        // The trailing space keeps an event whose name only starts with name from matching.
        String prefix = "logEvent " + name + " ";
        List<JSONObject> events = new ArrayList<>();
        for (String msg : messages()) {
            if (msg.startsWith(prefix)) {
                try {
                    events.add(new JSONObject(msg.substring(prefix.length())));
                } catch (JSONException e) {
                    fail("not JSON: " + msg);
                }
            }
        }
        return events;
    }
}
