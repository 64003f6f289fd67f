// Stand-in for the Facebook SDK's app events logger: records and logs each event it is given.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    /** Every event logged in this process, in order: the name, then its parameters. */
    public static final List<Object[]> LOGGED = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        LOGGED.add(new Object[]{eventName, parameters});
        Log.i("AppEventsLogger", "logEvent " + eventName + " " + parameters);
    }
}
