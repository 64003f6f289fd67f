// Stand-in for the AIHelp Android SDK's AIHelpSupport (only the members this project calls). Nothing
// is sent anywhere and no AIHelp screen opens: each call is logged under the tag "AIHelp", the record
// of what the SDK was given. Set-up succeeds with a domain and an app id and fails without either;
// show needs a successful set-up and an entrance id. As in the SDK, events reach the listener
// registered for them on a background thread: INITIALIZATION {"isSuccess", "message"} after set-up,
// MESSAGE_ARRIVAL {"msgCount"} on fetchUnreadMessageCount, the count of support's messages the user
// has not read, which is 0 here: no support agent answers.
package net.aihelp.init;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import net.aihelp.event.AsyncEventListener;
import net.aihelp.event.EventType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AIHelpSupport {
    private static final String TAG = "AIHelp";
    private static final Map<EventType, AsyncEventListener> listeners = new ConcurrentHashMap<>();
    private static final ExecutorService events = Executors.newSingleThreadExecutor();
    private static volatile boolean initialized;
    private static volatile String language;
    private static volatile String userId;

    public static void registerAsyncEventListener(EventType eventType, AsyncEventListener listener) {
        listeners.put(eventType, listener);
    }

    public static void initialize(Context context, String domain, String appId, String language) {
        initialized = !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(appId);
        AIHelpSupport.language = language;
        Log.i(TAG, "initialize domain=" + domain + " appId=" + appId + " language=" + language);
        fire(EventType.INITIALIZATION, "{\"isSuccess\":" + initialized + ",\"message\":\""
                + (initialized ? "Success" : "a domain and an app id are required") + "\"}");
    }

    public static void login(String userId) {
        AIHelpSupport.userId = userId;
        Log.i(TAG, "login " + userId);
    }

    public static boolean show(String entranceId) {
        boolean shown = initialized && !TextUtils.isEmpty(entranceId);
        Log.i(TAG, "show entranceId=" + entranceId + " userId=" + userId + " language=" + language
                + (shown ? "" : " refused: not initialized or no entrance id"));
        return shown;
    }

    public static void updateSDKLanguage(String language) {
        AIHelpSupport.language = language;
        Log.i(TAG, "updateSDKLanguage " + language);
    }

    public static void fetchUnreadMessageCount() {
        Log.i(TAG, "fetchUnreadMessageCount");
        if (initialized) {
            fire(EventType.MESSAGE_ARRIVAL, "{\"msgCount\":0}");
        }
    }

    private static void fire(EventType eventType, String jsonEventData) {
        AsyncEventListener listener = listeners.get(eventType);
        if (listener != null) {
            events.execute(() -> listener.onAsyncEventReceived(jsonEventData, ack -> Log.i(TAG, "acknowledge " + ack)));
        }
    }
}
