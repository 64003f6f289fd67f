/*
 * Helpers for the analytics tests that read SDK output back from Robolectric's ShadowLog. The log
 * lines under one tag are filtered by a prefix and the rest of each line is parsed as JSON. That
 * gives taRecords and firebaseEvents each SDK's records in logged order, and last picks the newest
 * of them. serve starts a local HttpServer for config requests, and waitFor pumps the main looper
 * until a condition holds or 10 s pass. getStatic and setField reach private fields by reflection,
 * so tests can reset state the SDKs keep per process.
 */
package com.melteno.analytics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared by the analytics tests: the common SDK set up on the test's Application, what the
 * ThinkingData and Firebase stand-ins logged, a local config server, waiting for main-thread
 * callbacks, and resetting the process-wide state that the SDK starts once per process.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startCommonSdk() {
        AppContext.getInstance().onCreate(new AppConfig(RuntimeEnvironment.getApplication(), false, true, "none"));
    }

    /**
     * Properties of each "[appId] <what> ..." line the ThinkingData stand-in logged, oldest first.
     */
    public static List<JSONObject> taRecords(String appId, String what) {
        // For appId "a" and what "track tap" the prefix is "[a] track tap ", and the trailing
        // space keeps "track tap2" lines from matching.
        return records("ThinkingAnalyticsSDK", "[" + appId + "] " + what + " ");
    }

    /**
     * Parameters of each "logEvent <name> ..." line the Firebase Analytics stand-in logged.
     */
    public static List<JSONObject> firebaseEvents(String name) {
        // The trailing space means firebaseEvents("level_up") matches "logEvent level_up {...}"
        // but not a line for an event named level_up_2.
        return records("FirebaseAnalytics", "logEvent " + name + " ");
    }

    public static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        // ShadowLog holds the lines logged under that tag in this test, in the order they were
        // logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<JSONObject> records(String tag, String prefix) {
        List<JSONObject> records = new ArrayList<>();
        for (String msg : messages(tag)) {
            // Lines without the prefix are skipped, while a matching line whose remainder is not
            // JSON fails the test.
            if (msg.startsWith(prefix)) {
                try {
                    // "logEvent level_up {\"level\":3}" with prefix "logEvent level_up " yields
                    // {"level":3}.
                    records.add(new JSONObject(msg.substring(prefix.length())));
                } catch (JSONException e) {
                    fail("not JSON: " + msg);
                }
            }
        }
        return records;
    }

    public static JSONObject last(List<JSONObject> records) {
        if (records.isEmpty()) {
            // fail throws, so the get below runs only on a non-empty list.
            fail("nothing recorded");
        }
        return records.get(records.size() - 1);
    }

    /**
     * A started HTTP server on a free local port that answers every request with the body and
     * adds each request's path to the list.
     */
    public static HttpServer serve(String body, List<String> requests) throws IOException {
        byte[] served = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which the caller reads from
        // getAddress().getPort(); a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path is recorded before the response is sent, so it is in the list by the time
            // the client has read the body.
            requests.add(exchange.getRequestURI().getPath());
            // The length passed is the body size, so the response carries a Content-Length and is
            // not chunked.
            exchange.sendResponseHeaders(200, served.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        server.start();
        return server;
    }

    /**
     * Runs the main looper until the condition holds; background work may post to it meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s of wall-clock time, which holds however many rounds the loop runs.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs the callbacks that background threads have posted since the last
            // round, and only then is the condition checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The 10 ms pause gives background threads time to post their next callback.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    public static Object getStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on owner itself, so owner must be the
        // declaring class, not a subclass.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The null target reads a static field.
        return field.get(null);
    }

    public static void setField(Class<?> owner, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // target is null for a static field, or otherwise the instance whose field is overwritten.
        field.set(target, value);
    }
}
