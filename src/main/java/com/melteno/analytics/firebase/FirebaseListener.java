/*
 * Callbacks from the Firebase back end: the fetched token, and a chance to rewrite each event's
 * properties.
 */
package com.melteno.analytics.firebase;

import org.json.JSONObject;

public interface FirebaseListener {

    void onGetTokenDidComplete(String token);

    /**
     * Receives a copy of the event's properties, which may be null; what it returns is sent.
     */
    JSONObject onWillTrackEvent(String eventName, JSONObject props);
}
