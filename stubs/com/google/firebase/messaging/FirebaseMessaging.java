/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): hands out
 * one registration token for the process; no message server is reached. Only the members that the
 * project calls.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    /**
     * A new token for each process here; Firebase keeps a token across app restarts.
     */
    private final String mToken = UUID.randomUUID().toString().replace("-", "");

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public Task<String> getToken() {
        Log.i("FirebaseMessaging", "getToken " + mToken);
        return Tasks.forResult(mToken);
    }
}
