package com.melteno.techhub.customerservice;

import android.content.Context;
import android.text.TextUtils;

/**
 * Support through AIHelp. Stand-in: the AIHelp support service and its SDK are not part of this build, so
 * this provider keeps the state the manager relies on (available once configured with an AIHelp app id and
 * entrance id, reported through the listener) and logs what it would open.
 */
public class AIHelpProvider implements ISupportProvider {
    private Context context;
    private AIHelpEventListener eventListener;
    private CustomerServiceConfig config;
    private boolean available;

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
        available = context != null && !TextUtils.isEmpty(config.getAiHelpAppId())
                && !TextUtils.isEmpty(config.getAiHelpEntranceId());
        if (eventListener != null) {
            eventListener.onStatusChanged(ProviderType.AIHelp, available);
        }
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void show() {
        CSLogger.d("AIHelp show: app " + config.getAiHelpAppId() + ", entrance " + config.getAiHelpEntranceId()
                + ", user " + config.getUserId() + ", language " + config.getLanguage());
    }

    @Override
    public void close() {
        available = false;
    }

    @Override
    public void updateLanguage(String language) {
        CSLogger.d("AIHelp language: " + language);
    }

    @Override
    public void fetchUnreadInfo() {
        CSLogger.d("AIHelp unread info requested");
    }
}
