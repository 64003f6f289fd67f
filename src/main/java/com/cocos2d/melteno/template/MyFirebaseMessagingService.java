/*
 * Relays push-token refreshes and incoming push messages from the messaging service to code that
 * registered through addListener.
 */
package com.cocos2d.melteno.template;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melteno.common.Event;

/**
 * Receives push messages and the push token, and hands them to the listeners the app adds.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static so that listeners added at app start are still held when the system creates the
     * service later, and so every instance notifies the same set.
     */
    private static final Event<Listener> sListeners = new Event<>();

    public interface Listener {
        void onNewToken(Context context, String token);

        void onMessageReceived(Context context, RemoteMessage message);
    }

    public static void addListener(Listener listener) {
        sListeners.addListener(listener);
    }

    @Override
    public void onNewToken(String token) {
        // Listeners receive the application context, which outlives this service instance.
        sListeners.notifyListeners(l -> l.onNewToken(getApplicationContext(), token));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        sListeners.notifyListeners(l -> l.onMessageReceived(getApplicationContext(), message));
    }
}
