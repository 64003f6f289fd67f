/*
 * Declares the SDK's tracking contract. It covers plain, first-occurrence, updatable and
 * overwritable events, account, distinct and device identity, super properties, user-profile
 * edits, ad and banner revenue reporting, session timing and attribution. Most operations come as
 * overloads that differ by a trailing String key argument, or by taking the payload as a
 * JSONObject instead of a String.
 */
package com.melteno.sdk;

import org.json.JSONObject;

public interface ITA {

    /**
     * The track overloads differ only in the third argument: none, a JSONObject of properties, or
     * a String key. trackFirstEvent repeats the same three shapes.
     */
    void track(String eventName, String eventId);

    void track(String eventName, String eventId, JSONObject properties);

    void track(String eventName, String eventId, String key);

    void trackFirstEvent(String eventName, String eventId);

    void trackFirstEvent(String eventName, String eventId, JSONObject properties);

    void trackFirstEvent(String eventName, String eventId, String key);

    /**
     * The argument order differs between overloads. The JSONObject form puts properties before
     * itemId, while the key form puts itemId before key, so swapping two Strings here compiles
     * silently. The same holds for trackOverWritableEvent.
     */
    void trackUpdatableEvent(String eventName, String eventId, JSONObject properties, String itemId);

    void trackUpdatableEvent(String eventName, String eventId, String itemId, String key);

    void trackUpdatableEvent(String eventName, String eventId, String itemId);

    void trackOverWritableEvent(String eventName, String eventId, JSONObject properties, String itemId);

    void trackOverWritableEvent(String eventName, String eventId, String itemId, String key);

    void trackOverWritableEvent(String eventName, String eventId, String itemId);

    void setAccountId(String accountId);

    String getAccountId();

    String getAccountId(String key);


    void clearSuperProperties();

    void clearSuperProperties(String key);

    void clearSuperProperty(String property);

    /**
     * setSuperProperties takes the property as a lone String, a String plus key, or a name plus a
     * JSONObject value; userSet, userAppend, userSetOnce and userAdd follow the same three shapes.
     */
    void setSuperProperties(String property);

    void setSuperProperties(String property, String key);

    void setSuperProperties(String property, JSONObject value);


    void unsetSuperProperty(String property);

    void unsetSuperProperty(String property, String key);

    /**
     * Java prefers fixed-arity overloads, so a call with exactly two Strings resolves to
     * (property, key) rather than to this one, and only three or more names reach the variadic
     * form; userUnset behaves the same way.
     */
    void unsetSuperProperty(String property, String... moreProperty);

    JSONObject getSuperProperty(String property);

    JSONObject getPresetProperty(String property);


    void enableTrackRevenue(String key, boolean enable);

    void enableTrackRevenue(boolean enable);

    /**
     * The four click, close, reward and impression methods share thirteen String parameters in one
     * order. trackAdImpression only recases two parameter names.
     */
    void trackAdDidClick(String adNetworkPlatform, String adType, String eventName, String revenue, String currency, String adFrom, String networkName, String mediation, String ilREVENUECPM, String ilREVENUE, String CountryCode, String adMediationUnitSDKName, String timeTaken);

    void trackAdDidClose(String adNetworkPlatform, String adType, String eventName, String revenue, String currency, String adFrom, String networkName, String mediation, String ilREVENUECPM, String ilREVENUE, String CountryCode, String adMediationUnitSDKName, String timeTaken);

    void trackAdDidReward(String adNetworkPlatform, String adType, String eventName, String revenue, String currency, String adFrom, String networkName, String mediation, String ilREVENUECPM, String ilREVENUE, String CountryCode, String adMediationUnitSDKName, String timeTaken);

    void trackAdImpression(String adNetworkPlatform, String adType, String eventName, String revenue, String currency, String adFrom, String networkName, String mediation, String ilRevenueCpm, String ilRevenue, String CountryCode, String adMediationUnitSDKName, String timeTaken);

    /**
     * Unlike the other ad methods, position seven is a Double revenueValue and position nine is
     * placementId, and a fourteenth status argument is appended.
     */
    void trackAdRevenue(String adNetworkPlatform, String adType, String eventName, String revenue, String currency, String adFrom, Double revenueValue, String mediation, String placementId, String ilRevenue, String CountryCode, String adMediationUnitSDKName, String timeTaken, String status);


    boolean isOn(String feature);


    /**
     * Takes revenue as a primitive double, while the per-event ad methods take it as a String.
     */
    void recordBannerRevenue(double revenue, String adType, String adNetwork, String adPlacement, String adFrom);

    void trackBannerRevenue();

    void enableAutoTrack();

    void enableAutoTrack(String key);


    void login(String userName);

    void login(String userName, String key);

    void logout();

    void logout(String key);

    void setUserTag(String userTag);

    void userSet(String userProperty);

    void userSet(String userProperty, String key);

    void userSet(String userProperty, JSONObject value);


    void userAppend(String userProperty);

    void userAppend(String userProperty, String key);

    void userAppend(String userProperty, JSONObject value);


    void userSetOnce(String userProperty);

    void userSetOnce(String userProperty, String key);

    void userSetOnce(String userProperty, JSONObject value);


    void userUnset(String userKey);

    void userUnset(String userKey, String key);

    void userUnset(String userKey, String... moreKey);

    void userDelete();

    void userDelete(String key);

    void userAdd(String userKey);


    void userAdd(String userKey, String key);

    void userAdd(String userKey, JSONObject value);

    void userEnable(boolean enable);

    void userEnable(String key, boolean enable);


    boolean isInitialized();

    boolean isInitialized(String key);

    boolean isUserEnabled();

    boolean isUserEnabled(String key);


    String getDistinctId();

    String getDistinctId(String key);
    void property(String name, JSONObject value);
    String getDeviceId();
    String getDeviceId(String key);
    void setDeviceId(String deviceId);
    void flush(String key);
    void setLastEventSessionTime(long eventSessionTime);
    long getLastEventSessionTime();
    void updateSessionTime();
    void setSessionTime(long eventSessionTime);
    long getSessionTime();
    /**
     * All eight attribution values are positional Strings, so callers must match this exact order.
     */
    void setAttribution(String fbAttribution, String afMediaName, String afCampaignId, String afAdsetId, String afAdId, String adjustTrackerToken, String mediaId, String campaignId);
    void setReYunAttribution(String eventName, JSONObject json);
}
