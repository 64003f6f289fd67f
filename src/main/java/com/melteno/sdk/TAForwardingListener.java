/*
 * Callback contract invoked by TAForwardingDispatcher. JSON and array arguments are per-listener
 * copies, onTrack may receive null properties, and any Exception thrown here is caught and
 * ignored.
 */
package com.melteno.sdk;

public interface TAForwardingListener {

    void onTrack(String eventName, org.json.JSONObject properties);

    void onSetSuperProperties(org.json.JSONObject properties);

    void onUnsetSuperProperties(String[] keys);

    void onClearSuperProperties();

    void onUserSet(org.json.JSONObject properties);

    void onUserSetOnce(org.json.JSONObject properties);

    void onUserAdd(org.json.JSONObject properties);

    void onUserAppend(org.json.JSONObject properties);

    void onUserUnset(String[] propertyKeys);

    void onUserDelete();

    void onLogin(String distinctId);

    void onLogout();
}
