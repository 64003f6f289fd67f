/*
 * Drives the AIHelp SDK for the customer-service module. initialize stores the config. When a
 * context, an app id and an entrance id are all set, it registers the SDK's asynchronous set-up
 * and message listeners and then starts the SDK. The set-up result fills the availability flag and
 * is passed on to the listener. setContext and setEventListener must be called before initialize,
 * and show needs initialize to have run because it reads the stored config.
 */
package com.melteno.techhub.customerservice;

import android.content.Context;
import android.text.TextUtils;

import net.aihelp.event.EventType;
import net.aihelp.init.AIHelpSupport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support through the AIHelp SDK: set up with the configured AIHelp app id, available once the SDK
 * reports a successful set-up (reported through the listener, as are the SDK's unread counts), and
 * showing the configured entrance to the player.
 */
public class AIHelpProvider implements ISupportProvider {
    /** The AIHelp domain of the app id; the controller config names only the app and its entrance. */
    private static final String DOMAIN = "aihelp.example";
    private Context context;
    private AIHelpEventListener eventListener;
    private CustomerServiceConfig config;
    // Set on the SDK's event thread.
    private volatile boolean available;

    public interface AIHelpEventListener {
        void onStatusChanged(ProviderType type, boolean isAvailable);

        void onUnreadInfo(int unreadCount);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setEventListener(AIHelpEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void initialize(CustomerServiceConfig config) {
        this.config = config;
        // Without a context or without either id, nothing is started. The listener hears the
        // current availability, which stays false unless an earlier set-up succeeded.
        if (context == null || TextUtils.isEmpty(config.getAiHelpAppId())
                || TextUtils.isEmpty(config.getAiHelpEntranceId())) {
            reportStatus();
            return;
        }
        // Registered before initialize is called, so the set-up result has a listener whenever it
        // arrives.
        AIHelpSupport.registerAsyncEventListener(EventType.INITIALIZATION, (data, ack) -> {
            // Unreadable event data parses as an empty object, so it counts as a failed set-up.
            available = event(data).optBoolean("isSuccess");
            reportStatus();
        });
        AIHelpSupport.registerAsyncEventListener(EventType.MESSAGE_ARRIVAL, (data, ack) -> {
            if (eventListener != null) {
                // A missing msgCount reads as 0.
                eventListener.onUnreadInfo(event(data).optInt("msgCount"));
            }
        });
        AIHelpSupport.initialize(context, DOMAIN, config.getAiHelpAppId(), config.getLanguage());
    }

    private void reportStatus() {
        if (eventListener != null) {
            eventListener.onStatusChanged(ProviderType.AIHelp, available);
        }
    }

    private static JSONObject event(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            CSLogger.e("Unreadable AIHelp event: " + data, e);
            // Returns an empty object so the opt lookups fall back to false and 0 instead of
            // throwing.
            return new JSONObject();
        }
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void show() {
        // The SDK takes no empty user id; without one it serves the player as a guest.
        if (!TextUtils.isEmpty(config.getUserId())) {
            AIHelpSupport.login(config.getUserId());
        }
        AIHelpSupport.show(config.getAiHelpEntranceId());
    }

    @Override
    public void close() {
        // A later set-up event from the SDK can set the flag again, because the listeners are
        // still registered.
        available = false;
    }

    @Override
    public void updateLanguage(String language) {
        // Changes only the SDK's language; the stored config keeps its old language.
        AIHelpSupport.updateSDKLanguage(language);
    }

    @Override
    public void fetchUnreadInfo() {
        AIHelpSupport.fetchUnreadMessageCount();
    }
}
