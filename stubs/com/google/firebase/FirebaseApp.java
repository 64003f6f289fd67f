/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp: the default app that the other Firebase
 * stand-ins belong to. Only the members that the project calls.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // The default app is replaced here when the application context differs; Firebase keeps
        // the first default app.
        if (sDefault == null || sDefault.mContext != context.getApplicationContext()) {
            sDefault = new FirebaseApp(context);
            Log.i("FirebaseApp", "initializeApp " + sDefault.mContext.getPackageName());
        }
        return sDefault;
    }
}
