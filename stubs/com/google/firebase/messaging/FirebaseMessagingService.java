/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessagingService): a
 * service that turns each intent it is started with into a RemoteMessage for onMessageReceived, and
 * tells onNewToken the registration token the first time it is created in the process.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static boolean sTokenDelivered = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Once per process here; Firebase calls onNewToken only when a token is first made or
        // changes.
        if (!sTokenDelivered) {
            sTokenDelivered = true;
            onNewToken(FirebaseMessaging.getInstance().getToken().getResult());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
