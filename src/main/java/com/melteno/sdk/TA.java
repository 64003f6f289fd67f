/*
 * Fans each analytics call out two ways: first to listeners registered through
 * TAForwardingDispatcher, then to the single ITA implementation installed with setImpl. Forwarding
 * happens even when no implementation is set and never carries the instance name, while the
 * implementation receives the original arguments. String property arguments are parsed into
 * JSONObject only for the forwarded copy, and the ad and attribution calls build their own JSON
 * with fixed snake_case keys. Each forwarded track first pushes the default instance's preset
 * properties as super properties when there are any. Getters fall back to false, 0, empty strings
 * or null until setImpl has been called.
 */
package com.melteno.sdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melteno.common.AppContext;
import com.melteno.common.DGLog;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TA {

    /**
     * Shared by every instance name; while null, each delegating method does nothing and each
     * getter returns its fallback, but forwarding to listeners still happens.
     */
    private static ITA sImpl;

    /**
     * Takes effect for all later calls; passing null turns the delegating methods back into no-ops
     * while forwarding listeners keep receiving calls.
     */
    public static void setImpl(ITA impl) {
        sImpl = impl;
    }

    /**
     * Listeners added here get the forwarded copy of every call that dispatches, whether or not an
     * implementation is installed.
     */
    public static void addForwardingListener(TAForwardingListener listener) {
        TAForwardingDispatcher.addForwardingListener(listener);
    }

    public static void removeForwardingListener(TAForwardingListener listener) {
        TAForwardingDispatcher.removeForwardingListener(listener);
    }

    public static ITA getImpl() {
        return sImpl;
    }

    /**
     * The field is read once into a local so the null check and the call use the same object even
     * if setImpl runs in between; every method below follows this pattern.
     */
    public static boolean isInitialized() {
        ITA impl = sImpl;
        return impl != null && impl.isInitialized();
    }

    public static boolean isInitialized(@NonNull String instanceName) {
        ITA impl = sImpl;
        return impl != null && impl.isInitialized(instanceName);
    }

    /**
     * Without an implementation this reports 0, so callers cannot tell an unset session time from
     * a real zero.
     */
    public static long getSessionTime() {
        ITA impl = sImpl;
        return impl != null ? impl.getSessionTime() : 0L;
    }

    public static void setSessionTime(long sessionTime) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.setSessionTime(sessionTime);
        }
    }

    public static long getLastEventSessionTime() {
        ITA impl = sImpl;
        return impl != null ? impl.getLastEventSessionTime() : 0L;
    }

    public static void setLastEventSessionTime(long lastEventSessionTime) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.setLastEventSessionTime(lastEventSessionTime);
        }
    }

    public static void updateSessionTime() {
        ITA impl = sImpl;
        if (impl != null) {
            impl.updateSessionTime();
        }
    }

    /**
     * Returns an empty string, not null, when no implementation is installed; the distinct id and
     * account id getters below follow the same rule.
     */
    public static String getDeviceId() {
        ITA impl = sImpl;
        return impl != null ? impl.getDeviceId() : "";
    }

    public static String getDeviceId(@NonNull String instanceName) {
        ITA impl = sImpl;
        return impl != null ? impl.getDeviceId(instanceName) : "";
    }

    public static String getDistinctId() {
        ITA impl = sImpl;
        return impl != null ? impl.getDistinctId() : "";
    }

    public static String getDistinctId(@NonNull String instanceName) {
        ITA impl = sImpl;
        return impl != null ? impl.getDistinctId(instanceName) : "";
    }

    public static String getAccountId() {
        ITA impl = sImpl;
        return impl != null ? impl.getAccountId() : "";
    }

    public static String getAccountId(@NonNull String instanceName) {
        ITA impl = sImpl;
        return impl != null ? impl.getAccountId(instanceName) : "";
    }

    /**
     * Listeners are told to clear before the implementation clears, and they receive the same
     * signal whichever instance is named, as the overload below shows.
     */
    public static void clearSuperProperties() {
        TAForwardingDispatcher.dispatchClearSuperProperties();
        ITA impl = sImpl;
        if (impl != null) {
            impl.clearSuperProperties();
        }
    }

    public static void clearSuperProperties(@NonNull String instanceName) {
        TAForwardingDispatcher.dispatchClearSuperProperties();
        ITA impl = sImpl;
        if (impl != null) {
            impl.clearSuperProperties(instanceName);
        }
    }

    public static void unsetSuperProperty(@NonNull String key) {
        TAForwardingDispatcher.dispatchUnsetSuperProperties(key);
        ITA impl = sImpl;
        if (impl != null) {
            impl.unsetSuperProperty(key);
        }
    }

    /**
     * A call with two strings resolves to this fixed-arity overload rather than the varargs one
     * further down, because Java prefers fixed-arity matches.
     */
    public static void unsetSuperProperty(@NonNull String instanceName, @NonNull String key) {
        TAForwardingDispatcher.dispatchUnsetSuperProperties(key);
        ITA impl = sImpl;
        if (impl != null) {
            impl.unsetSuperProperty(instanceName, key);
        }
    }

    public static void enableAutoTrack() {
        ITA impl = sImpl;
        if (impl != null) {
            impl.enableAutoTrack();
        }
    }

    public static void enableAutoTrack(@NonNull String instanceName) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.enableAutoTrack(instanceName);
        }
    }

    public static boolean isUserEnabled() {
        ITA impl = sImpl;
        return impl != null && impl.isUserEnabled();
    }

    public static boolean isUserEnabled(@NonNull String instanceName) {
        ITA impl = sImpl;
        return impl != null && impl.isUserEnabled(instanceName);
    }

    public static void userEnable(boolean isEnabled) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.userEnable(isEnabled);
        }
    }

    public static void userEnable(@NonNull String instanceName, boolean isEnabled) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.userEnable(instanceName, isEnabled);
        }
    }

    /**
     * Logout, user delete and login all forward without the instance name, so listeners cannot
     * tell which instance acted.
     */
    public static void logout() {
        TAForwardingDispatcher.dispatchLogout();
        ITA impl = sImpl;
        if (impl != null) {
            impl.logout();
        }
    }

    public static void logout(@NonNull String instanceName) {
        TAForwardingDispatcher.dispatchLogout();
        ITA impl = sImpl;
        if (impl != null) {
            impl.logout(instanceName);
        }
    }

    public static void userDelete() {
        TAForwardingDispatcher.dispatchUserDelete();
        ITA impl = sImpl;
        if (impl != null) {
            impl.userDelete();
        }
    }

    public static void userDelete(@NonNull String instanceName) {
        TAForwardingDispatcher.dispatchUserDelete();
        ITA impl = sImpl;
        if (impl != null) {
            impl.userDelete(instanceName);
        }
    }

    /**
     * Listeners receive the login id before the implementation is called.
     */
    public static void login(@NonNull String loginId) {
        TAForwardingDispatcher.dispatchLogin(loginId);
        ITA impl = sImpl;
        if (impl != null) {
            impl.login(loginId);
        }
    }

    public static void login(@NonNull String instanceName, @NonNull String loginId) {
        TAForwardingDispatcher.dispatchLogin(loginId);
        ITA impl = sImpl;
        if (impl != null) {
            impl.login(instanceName, loginId);
        }
    }

    /**
     * The string is parsed only for the forwarded copy and the implementation gets the raw text;
     * "{}", any text of two characters or fewer, or unparseable text is forwarded as null
     * properties, but the event is still forwarded.
     */
    public static void track(@Nullable String eventName, @Nullable String properties) {
        dispatchTrack(eventName, toJsonObject(properties));
        ITA impl = sImpl;
        if (impl != null) {
            impl.track(eventName, properties);
        }
    }

    public static void track(@NonNull String instanceName, @Nullable String eventName, @Nullable String properties) {
        dispatchTrack(eventName, toJsonObject(properties));
        ITA impl = sImpl;
        if (impl != null) {
            impl.track(instanceName, eventName, properties);
        }
    }

    /**
     * The JSONObject form skips parsing and forwards the properties as given, null included.
     */
    public static void track(@NonNull String instanceName, @Nullable String eventName, @Nullable JSONObject properties) {
        dispatchTrack(eventName, properties);
        ITA impl = sImpl;
        if (impl != null) {
            impl.track(instanceName, eventName, properties);
        }
    }

    /**
     * First-event, updatable and overwritable variants all reach listeners as a plain track of the
     * same event name.
     */
    public static void trackFirstEvent(@Nullable String eventName, @Nullable String properties) {
        dispatchTrack(eventName, toJsonObject(properties));
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackFirstEvent(eventName, properties);
        }
    }

    public static void trackFirstEvent(@NonNull String instanceName, @Nullable String eventName, @Nullable String properties) {
        dispatchTrack(eventName, toJsonObject(properties));
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackFirstEvent(instanceName, eventName, properties);
        }
    }

    public static void trackFirstEvent(@NonNull String instanceName, @Nullable String eventName, @Nullable JSONObject properties) {
        dispatchTrack(eventName, properties);
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackFirstEvent(instanceName, eventName, properties);
        }
    }

    /**
     * The eventId reaches only the implementation; listeners see an ordinary track.
     */
    public static void trackUpdatableEvent(@Nullable String eventName, @Nullable String properties, @NonNull String eventId) {
        dispatchTrack(eventName, toJsonObject(properties));
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackUpdatableEvent(eventName, properties, eventId);
        }
    }

    public static void trackUpdatableEvent(@NonNull String instanceName, @Nullable String eventName, @Nullable String properties, @NonNull String eventId) {
        dispatchTrack(eventName, toJsonObject(properties));
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackUpdatableEvent(instanceName, eventName, properties, eventId);
        }
    }

    public static void trackUpdatableEvent(@NonNull String instanceName, @Nullable String eventName, @Nullable JSONObject properties, @NonNull String eventId) {
        dispatchTrack(eventName, properties);
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackUpdatableEvent(instanceName, eventName, properties, eventId);
        }
    }

    public static void trackOverWritableEvent(@Nullable String eventName, @Nullable String properties, @NonNull String eventId) {
        dispatchTrack(eventName, toJsonObject(properties));
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackOverWritableEvent(eventName, properties, eventId);
        }
    }

    public static void trackOverWritableEvent(@NonNull String instanceName, @Nullable String eventName, @Nullable String properties, @NonNull String eventId) {
        dispatchTrack(eventName, toJsonObject(properties));
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackOverWritableEvent(instanceName, eventName, properties, eventId);
        }
    }

    public static void trackOverWritableEvent(@NonNull String instanceName, @Nullable String eventName, @Nullable JSONObject properties, @NonNull String eventId) {
        dispatchTrack(eventName, properties);
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackOverWritableEvent(instanceName, eventName, properties, eventId);
        }
    }

    /**
     * Unlike the JSONObject overload, forwarding is skipped when the text parses to null, for
     * example "{}" or malformed JSON, yet the implementation is still called with the raw string.
     */
    public static void setSuperProperties(@Nullable String properties) {
        JSONObject json = toJsonObject(properties);
        if (json != null) {
            TAForwardingDispatcher.dispatchSetSuperProperties(json);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.setSuperProperties(properties);
        }
    }

    public static void setSuperProperties(@NonNull String instanceName, @Nullable String properties) {
        JSONObject json = toJsonObject(properties);
        if (json != null) {
            TAForwardingDispatcher.dispatchSetSuperProperties(json);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.setSuperProperties(instanceName, properties);
        }
    }

    /**
     * Forwards the object as given, including null, with no parse step.
     */
    public static void setSuperProperties(@NonNull String instanceName, @Nullable JSONObject properties) {
        TAForwardingDispatcher.dispatchSetSuperProperties(properties);
        ITA impl = sImpl;
        if (impl != null) {
            impl.setSuperProperties(instanceName, properties);
        }
    }

    /**
     * Null both when there is no implementation and when the implementation returns null.
     */
    @Nullable
    public static JSONObject getSuperProperty(@NonNull String instanceName) {
        ITA impl = sImpl;
        return impl != null ? impl.getSuperProperty(instanceName) : null;
    }

    /**
     * The default instance name is Label.DEFAULT.toString(), which for an enum constant is its
     * declared name, so this reads the instance named DEFAULT.
     */
    @Nullable
    public static JSONObject getSuperProperty() {
        return getSuperProperty(Label.DEFAULT.toString());
    }

    /**
     * Falls back to the literal "{}" so callers always get JSON object text.
     */
    @NonNull
    public static String getSuperPropertyJsonString() {
        JSONObject json = getSuperProperty();
        return json != null ? json.toString() : "{}";
    }

    @Nullable
    public static JSONObject getPresetProperty(@NonNull String instanceName) {
        ITA impl = sImpl;
        return impl != null ? impl.getPresetProperty(instanceName) : null;
    }

    @Nullable
    public static JSONObject getPresetProperty() {
        return getPresetProperty(Label.DEFAULT.toString());
    }

    @NonNull
    public static String getPresetPropertyJsonString() {
        JSONObject json = getPresetProperty();
        return json != null ? json.toString() : "{}";
    }

    /**
     * A call with only an instance name resolves to the single-key overload instead, treating that
     * name as the key, because fixed-arity matches win over varargs.
     */
    public static void unsetSuperProperty(@NonNull String instanceName, String... keys) {
        TAForwardingDispatcher.dispatchUnsetSuperProperties(keys);
        ITA impl = sImpl;
        if (impl != null) {
            impl.unsetSuperProperty(instanceName, keys);
        }
    }

    /**
     * Sends listeners the same clear signal as clearSuperProperties before calling the
     * implementation's separately named clearSuperProperty.
     */
    public static void clearSuperProperty(@NonNull String instanceName) {
        TAForwardingDispatcher.dispatchClearSuperProperties();
        ITA impl = sImpl;
        if (impl != null) {
            impl.clearSuperProperty(instanceName);
        }
    }

    /**
     * Same parse-then-forward rule as setSuperProperties: listeners are skipped when the text is
     * two characters or shorter or fails to parse.
     */
    public static void userSet(@Nullable String properties) {
        JSONObject json = toJsonObject(properties);
        if (json != null) {
            TAForwardingDispatcher.dispatchUserSet(json);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.userSet(properties);
        }
    }

    public static void userSet(@NonNull String instanceName, @Nullable String properties) {
        JSONObject json = toJsonObject(properties);
        if (json != null) {
            TAForwardingDispatcher.dispatchUserSet(json);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.userSet(instanceName, properties);
        }
    }

    public static void userSet(@NonNull String instanceName, @Nullable JSONObject properties) {
        TAForwardingDispatcher.dispatchUserSet(properties);
        ITA impl = sImpl;
        if (impl != null) {
            impl.userSet(instanceName, properties);
        }
    }

    /**
     * Listeners get a separate set-once dispatch, so they can keep it apart from a plain user set.
     */
    public static void userSetOnce(@Nullable String properties) {
        JSONObject json = toJsonObject(properties);
        if (json != null) {
            TAForwardingDispatcher.dispatchUserSetOnce(json);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.userSetOnce(properties);
        }
    }

    public static void userSetOnce(@NonNull String instanceName, @Nullable String properties) {
        JSONObject json = toJsonObject(properties);
        if (json != null) {
            TAForwardingDispatcher.dispatchUserSetOnce(json);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.userSetOnce(instanceName, properties);
        }
    }

    public static void userSetOnce(@NonNull String instanceName, @Nullable JSONObject properties) {
        TAForwardingDispatcher.dispatchUserSetOnce(properties);
        ITA impl = sImpl;
        if (impl != null) {
            impl.userSetOnce(instanceName, properties);
        }
    }

    /**
     * Parsing follows the same length and error rules; only the add dispatch differs.
     */
    public static void userAdd(@NonNull String properties) {
        JSONObject json = toJsonObject(properties);
        if (json != null) {
            TAForwardingDispatcher.dispatchUserAdd(json);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.userAdd(properties);
        }
    }

    public static void userAdd(@NonNull String instanceName, @Nullable String properties) {
        JSONObject json = toJsonObject(properties);
        if (json != null) {
            TAForwardingDispatcher.dispatchUserAdd(json);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.userAdd(instanceName, properties);
        }
    }

    public static void userAdd(@NonNull String instanceName, @Nullable JSONObject properties) {
        TAForwardingDispatcher.dispatchUserAdd(properties);
        ITA impl = sImpl;
        if (impl != null) {
            impl.userAdd(instanceName, properties);
        }
    }

    /**
     * Append is forwarded through its own dispatch under the same parsing rules.
     */
    public static void userAppend(@NonNull String properties) {
        JSONObject json = toJsonObject(properties);
        if (json != null) {
            TAForwardingDispatcher.dispatchUserAppend(json);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.userAppend(properties);
        }
    }

    public static void userAppend(@NonNull String instanceName, @Nullable String properties) {
        JSONObject json = toJsonObject(properties);
        if (json != null) {
            TAForwardingDispatcher.dispatchUserAppend(json);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.userAppend(instanceName, properties);
        }
    }

    public static void userAppend(@NonNull String instanceName, @Nullable JSONObject properties) {
        TAForwardingDispatcher.dispatchUserAppend(properties);
        ITA impl = sImpl;
        if (impl != null) {
            impl.userAppend(instanceName, properties);
        }
    }

    /**
     * propertyName is JSON array text such as ["coins","level"], which becomes two forwarded keys;
     * a bare name like coins fails to parse, is logged and forwards nothing, while the
     * implementation still receives the raw string.
     */
    public static void userUnset(@NonNull String propertyName) {
        String[] keys = toStringArray(propertyName);
        if (keys.length > 0) {
            TAForwardingDispatcher.dispatchUserUnset(keys);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.userUnset(propertyName);
        }
    }

    /**
     * Two string arguments resolve here rather than to the varargs overload, so the second
     * argument is again read as JSON array text.
     */
    public static void userUnset(@NonNull String instanceName, @NonNull String propertyName) {
        String[] keys = toStringArray(propertyName);
        if (keys.length > 0) {
            TAForwardingDispatcher.dispatchUserUnset(keys);
        }
        ITA impl = sImpl;
        if (impl != null) {
            impl.userUnset(instanceName, propertyName);
        }
    }

    /**
     * Keys reach listeners and the implementation as given, without parsing.
     */
    public static void userUnset(@NonNull String instanceName, String... propertyName) {
        TAForwardingDispatcher.dispatchUserUnset(propertyName);
        ITA impl = sImpl;
        if (impl != null) {
            impl.userUnset(instanceName, propertyName);
        }
    }

    /**
     * One call updates both user properties and super properties on the listener side, user set
     * first.
     */
    public static void property(@NonNull String instanceName, @Nullable JSONObject properties) {
        TAForwardingDispatcher.dispatchUserSet(properties);
        TAForwardingDispatcher.dispatchSetSuperProperties(properties);
        ITA impl = sImpl;
        if (impl != null) {
            impl.property(instanceName, properties);
        }
    }

    /**
     * Null or empty fields are dropped from the forwarded JSON by tryPut, while the implementation
     * receives all seven raw values.
     */
    public static void setAttribution(@NonNull String instanceName,
                                      @Nullable String adjustId,
                                      @Nullable String adNetwork,
                                      @Nullable String campaign,
                                      @Nullable String adGroup,
                                      @Nullable String creative,
                                      @Nullable String trackName,
                                      @Nullable String clickLabel) {
        JSONObject attribution = toAttributionJson(adjustId, adNetwork, campaign, adGroup, creative, trackName, clickLabel);
        TAForwardingDispatcher.dispatchUserSet(attribution);
        TAForwardingDispatcher.dispatchSetSuperProperties(attribution);
        ITA impl = sImpl;
        if (impl != null) {
            impl.setAttribution(instanceName, adjustId, adNetwork, campaign, adGroup, creative, trackName, clickLabel);
        }
    }

    /**
     * The caller's attribution JSON is forwarded unchanged as both user properties and super
     * properties.
     */
    public static void setReYunAttribution(@NonNull String instanceName, @Nullable JSONObject attribution) {
        TAForwardingDispatcher.dispatchUserSet(attribution);
        TAForwardingDispatcher.dispatchSetSuperProperties(attribution);
        ITA impl = sImpl;
        if (impl != null) {
            impl.setReYunAttribution(instanceName, attribution);
        }
    }

    /**
     * The only ad call here that forwards nothing, so listeners see no event for an impression.
     */
    public static void trackAdImpression(@NonNull String instanceName,
                                         @Nullable String adId,
                                         @Nullable String adUnit,
                                         @Nullable String adType,
                                         @Nullable String adPlatform,
                                         @Nullable String adUnitId,
                                         @Nullable String adMediation,
                                         @Nullable String adPosition,
                                         @Nullable String adCreateId,
                                         @Nullable String adReviewCreativeId,
                                         @Nullable String adDspId,
                                         @Nullable String adDspName,
                                         @Nullable String adWaterfallTestName) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackAdImpression(instanceName, adId, adUnit, adType, adPlatform, adUnitId, adMediation, adPosition,
                    adCreateId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName);
        }
    }

    /**
     * Listeners get an ad_show event made of the shared ad fields plus ad_ecpm and a derived
     * ad_revenue, while the implementation gets the raw eCPM.
     */
    public static void trackAdRevenue(@NonNull String instanceName,
                                      @Nullable String adId,
                                      @Nullable String adUnit,
                                      @Nullable String adType,
                                      @Nullable String adPlatform,
                                      @Nullable String adUnitId,
                                      @Nullable Double adEcpm,
                                      @Nullable String adMediation,
                                      @Nullable String adPosition,
                                      @Nullable String adCreateId,
                                      @Nullable String adReviewCreativeId,
                                      @Nullable String adDspId,
                                      @Nullable String adDspName,
                                      @Nullable String adWaterfallTestName) {
        // The builder takes position before mediation, so the arguments are passed in that order.
        JSONObject properties = toAdJson(adId, adUnit, adType, adPlatform, adUnitId, adPosition, adMediation,
                adCreateId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName);
        try {
            properties.put("ad_ecpm", adEcpm);
            // Revenue for one impression from a per-thousand price, for example an eCPM of 12.5
            // gives 0.0125. Without an eCPM both keys are left out.
            if (adEcpm != null) {
                properties.put("ad_revenue", adEcpm * 0.001);
            }
        } catch (JSONException e) {
            DGLog.e("TA", "trackAdRevenue:" + e.getMessage());
        }
        // The ad id becomes the last_ad_id and playing_ad_id super properties before ad_show is
        // forwarded, so listeners already have them when the event arrives.
        TAForwardingDispatcher.dispatchSetSuperProperties(toAdSuperProperties(adId));
        dispatchTrack("ad_show", properties);
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackAdRevenue(instanceName, adId, adUnit, adType, adPlatform, adUnitId, adEcpm, adMediation,
                    adPosition, adCreateId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName);
        }
    }

    /**
     * Forwards ad_click but, unlike reward, close and revenue, leaves the ad-id super properties
     * untouched.
     */
    public static void trackAdDidClick(@NonNull String instanceName,
                                       @Nullable String adId,
                                       @Nullable String adUnit,
                                       @Nullable String adType,
                                       @Nullable String adPlatform,
                                       @Nullable String adUnitId,
                                       @Nullable String adMediation,
                                       @Nullable String adPosition,
                                       @Nullable String adCreateId,
                                       @Nullable String adReviewCreativeId,
                                       @Nullable String adDspId,
                                       @Nullable String adDspName,
                                       @Nullable String adWaterfallTestName) {
        dispatchTrack("ad_click", toAdJson(adId, adUnit, adType, adPlatform, adUnitId, adPosition, adMediation,
                adCreateId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName));
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackAdDidClick(instanceName, adId, adUnit, adType, adPlatform, adUnitId, adMediation, adPosition,
                    adCreateId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName);
        }
    }

    public static void trackAdDidReward(@NonNull String instanceName,
                                        @Nullable String adId,
                                        @Nullable String adUnit,
                                        @Nullable String adType,
                                        @Nullable String adPlatform,
                                        @Nullable String adUnitId,
                                        @Nullable String adMediation,
                                        @Nullable String adPosition,
                                        @Nullable String adCreateId,
                                        @Nullable String adReviewCreativeId,
                                        @Nullable String adDspId,
                                        @Nullable String adDspName,
                                        @Nullable String adWaterfallTestName) {
        // Updates the ad-id super properties the same way as trackAdRevenue before forwarding
        // ad_reward.
        TAForwardingDispatcher.dispatchSetSuperProperties(toAdSuperProperties(adId));
        dispatchTrack("ad_reward", toAdJson(adId, adUnit, adType, adPlatform, adUnitId, adPosition, adMediation,
                adCreateId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName));
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackAdDidReward(instanceName, adId, adUnit, adType, adPlatform, adUnitId, adMediation, adPosition,
                    adCreateId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName);
        }
    }

    public static void trackAdDidClose(@NonNull String instanceName,
                                       @Nullable String adId,
                                       @Nullable String adUnit,
                                       @Nullable String adType,
                                       @Nullable String adPlatform,
                                       @Nullable String adUnitId,
                                       @Nullable String adMediation,
                                       @Nullable String adPosition,
                                       @Nullable String adCreateId,
                                       @Nullable String adReviewCreativeId,
                                       @Nullable String adDspId,
                                       @Nullable String adDspName,
                                       @Nullable String adWaterfallTestName) {
        // Close also refreshes the ad-id super properties before forwarding ad_close.
        TAForwardingDispatcher.dispatchSetSuperProperties(toAdSuperProperties(adId));
        dispatchTrack("ad_close", toAdJson(adId, adUnit, adType, adPlatform, adUnitId, adPosition, adMediation,
                adCreateId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName));
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackAdDidClose(instanceName, adId, adUnit, adType, adPlatform, adUnitId, adMediation, adPosition,
                    adCreateId, adReviewCreativeId, adDspId, adDspName, adWaterfallTestName);
        }
    }

    /**
     * False without an implementation, so every switch reads as off.
     */
    public static boolean isOn(@NonNull String key) {
        ITA impl = sImpl;
        return impl != null && impl.isOn(key);
    }

    public static void enableTrackRevenue(boolean enabled) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.enableTrackRevenue(enabled);
        }
    }

    public static void enableTrackRevenue(@NonNull String instanceName, boolean enabled) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.enableTrackRevenue(instanceName, enabled);
        }
    }

    /**
     * Most other no-argument overloads call the implementation's own no-argument method, but this
     * one goes through the named overload with the DEFAULT instance name.
     */
    public static void flush() {
        flush(Label.DEFAULT.toString());
    }

    public static void flush(@NonNull String instanceName) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.flush(instanceName);
        }
    }

    public static void setAccountId(@NonNull String accountId) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.setAccountId(accountId);
        }
    }

    public static void setDeviceId(@NonNull String deviceId) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.setDeviceId(deviceId);
        }
    }

    public static void setUserTag(@NonNull String tag) {
        ITA impl = sImpl;
        if (impl != null) {
            impl.setUserTag(tag);
        }
    }

    /**
     * Behaves exactly like setUserTag.
     */
    @Deprecated
    public static void setUserType(@NonNull String type) {
        setUserTag(type);
    }

    /**
     * Listeners see ad_show_banner with the revenue JSON, in which adNetwork is stored under the
     * ad_mediation key.
     */
    public static void recordBannerRevenue(double adRevenue, String adNetwork, String adPlatform, String adUnitId, String adNetworkId) {
        dispatchTrack("ad_show_banner", toBannerRevenueJson(adRevenue, adNetwork, adPlatform, adUnitId, adNetworkId));
        ITA impl = sImpl;
        if (impl != null) {
            impl.recordBannerRevenue(adRevenue, adNetwork, adPlatform, adUnitId, adNetworkId);
        }
    }

    /**
     * Forwards the same ad_show_banner name with null properties.
     */
    public static void trackBannerRevenue() {
        dispatchTrack("ad_show_banner", null);
        ITA impl = sImpl;
        if (impl != null) {
            impl.trackBannerRevenue();
        }
    }

    /**
     * Each forwarded track goes through here, so the default instance's preset properties are
     * pushed as super properties ahead of the event, whichever instance was tracked.
     */
    private static void dispatchTrack(@Nullable String eventName, @Nullable JSONObject properties) {
        dispatchPresetProperties();
        TAForwardingDispatcher.dispatchTrack(eventName, properties);
    }

    /**
     * Skipped when there is no implementation, when preset properties are null, or when the object
     * is empty, so this path never sends listeners an empty update.
     */
    private static void dispatchPresetProperties() {
        JSONObject presetProperties = getPresetProperty();
        if (presetProperties != null && presetProperties.length() > 0) {
            TAForwardingDispatcher.dispatchSetSuperProperties(presetProperties);
        }
    }

    @Nullable
    private static JSONObject toJsonObject(@Nullable String jsonObject) {
        // Null and any text of at most two characters are rejected without a parse, which covers
        // "" and "{}"; {"a":1} is long enough and goes on to parse.
        if (jsonObject == null || jsonObject.length() <= 2) {
            return null;
        }
        try {
            // Malformed text or a top-level array such as [1] throws JSONException, which is
            // logged and turned into null.
            return new JSONObject(jsonObject);
        } catch (JSONException e) {
            DGLog.e("TA", "parse json failed:" + e.getMessage());
        }
        return null;
    }

    /**
     * Parses JSON array text into keys, e.g. ["a","b"] gives two keys; any parse failure yields an
     * empty array so callers test length instead of null.
     */
    @NonNull
    private static String[] toStringArray(@NonNull String jsonArray) {
        try {
            JSONArray array = new JSONArray(jsonArray);
            String[] keys = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                keys[i] = array.getString(i);
            }
            return keys;
        } catch (JSONException e) {
            DGLog.e("TA", "parse json array failed:" + e.getMessage());
        }
        return new String[0];
    }

    @NonNull
    private static JSONObject toAttributionJson(@Nullable String adjustId,
                                                @Nullable String adNetwork,
                                                @Nullable String campaign,
                                                @Nullable String adGroup,
                                                @Nullable String creative,
                                                @Nullable String trackName,
                                                @Nullable String clickLabel) {
        // tryPut drops null and empty values, so an all-empty call produces an empty object that
        // is still forwarded.
        JSONObject props = new JSONObject();
        tryPut(props, "adjust_id", adjustId);
        tryPut(props, "ad_network", adNetwork);
        tryPut(props, "campaign", campaign);
        tryPut(props, "ad_group", adGroup);
        tryPut(props, "creative", creative);
        tryPut(props, "track_name", trackName);
        tryPut(props, "click_label", clickLabel);
        return props;
    }

    @NonNull
    private static JSONObject toAdSuperProperties(@Nullable String adId) {
        // Both keys carry the same id; with a null adId, org.json put removes the mapping, so the
        // result is an empty object.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("last_ad_id", adId);
            jsonObject.put("playing_ad_id", adId);
        } catch (JSONException e) {
            DGLog.e("TA", "toAdSuperProperties:" + e.getMessage());
        }
        return jsonObject;
    }

    @NonNull
    private static JSONObject toAdJson(@Nullable String adId,
                                       @Nullable String adUnit,
                                       @Nullable String adType,
                                       @Nullable String adPlatform,
                                       @Nullable String adUnitId,
                                       @Nullable String adPosition,
                                       @Nullable String adMediation,
                                       @Nullable String adCreateId,
                                       @Nullable String adReviewCreativeId,
                                       @Nullable String adDspId,
                                       @Nullable String adDspName,
                                       @Nullable String adWaterfallTestName) {
        JSONObject jsonObject = new JSONObject();
        try {
            // These five use put directly, so an empty string is kept as "" while null leaves the
            // key out; the later fields go through tryPut, which drops empty strings as well.
            jsonObject.put("ad_id", adId);
            jsonObject.put("ad_unit", adUnit);
            jsonObject.put("ad_type", adType);
            jsonObject.put("ad_platform", adPlatform);
            jsonObject.put("ad_unit_id", adUnitId);
            // adPosition is JSON text whose integer id field becomes ad_position, e.g. {"id":4}
            // gives 4; text without an id or that fails to parse gives -1.
            if (!TextUtils.isEmpty(adPosition)) {
                jsonObject.put("ad_position", getTokenId(adPosition));
            }
            tryPut(jsonObject, "ad_create_id", adCreateId);
            tryPut(jsonObject, "ad_review_creative_id", adReviewCreativeId);
            tryPut(jsonObject, "ad_dsp_id", adDspId);
            tryPut(jsonObject, "ad_dsp_name", adDspName);
            tryPut(jsonObject, "ad_waterfall_test_name", adWaterfallTestName);
            tryPut(jsonObject, "ad_mediation", adMediation);
        } catch (JSONException e) {
            DGLog.e("TA", "toAdJson:" + e.getMessage());
        }
        return jsonObject;
    }

    @NonNull
    private static JSONObject toBannerRevenueJson(double adRevenue,
                                                  @Nullable String adNetwork,
                                                  @Nullable String adPlatform,
                                                  @Nullable String adUnitId,
                                                  @Nullable String adNetworkId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The revenue is stored as given, without the per-thousand scaling trackAdRevenue
            // applies to eCPM.
            jsonObject.put("ad_revenue", adRevenue);
            jsonObject.put("ad_mediation", adNetwork);
            jsonObject.put("ad_platform", adPlatform);
            jsonObject.put("ad_unit_id", adUnitId);
            tryPut(jsonObject, "ad_network_id", adNetworkId);
        } catch (JSONException e) {
            DGLog.e("TA", "toBannerRevenueJson:" + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Returns -1 when the text is not a JSON object or has no id key; a non-numeric id makes
     * getInt throw JSONException, which also ends at -1.
     */
    private static int getTokenId(@NonNull String positionId) {
        try {
            JSONObject jsonObject = new JSONObject(positionId);
            if (jsonObject.has("id")) {
                return jsonObject.getInt("id");
            }
        } catch (JSONException e) {
            DGLog.e("TA", "getTokenId:" + e.getMessage());
        }
        return -1;
    }

    /**
     * Skips null and empty strings, so optional fields never appear with empty values.
     */
    private static void tryPut(@NonNull JSONObject jsonObject, String key, @Nullable String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                DGLog.e("TA", "tryPut:" + e.getMessage());
            }
        }
    }

    /**
     * Constant names serve as instance names through toString; DEFAULT is the one the no-argument
     * lookups and flush use.
     */
    private enum Label {
        DEFAULT,
        FIRST_PARTY
    }


    /**
     * 更新全局属性 & user properties，过滤掉与全局属性相同的属性。
     */
    public static void updateProperties(String instanceName, String jsonStr) {
        // Unparseable text is logged under a tag that includes the instance name, and nothing is
        // updated.
        try {
            updateProperties(instanceName, new JSONObject(jsonStr));
        } catch (JSONException e) {
            DGLog.e("TA-" + instanceName, "updateProperties:" + e.getMessage());
        }
    }

    /**
     * 更新全局属性 & user properties，过滤掉与全局属性相同的属性。
     */
    public static void updateProperties(String instanceName, JSONObject targetJsonObject) {
        // Null or empty input returns before any lookup, so no update is scheduled.
        if (targetJsonObject == null || targetJsonObject.length() == 0) {
            return;
        }
        JSONObject finalJsonObject = targetJsonObject;
        // When there is no implementation or the instance has no super properties, the comparison
        // is skipped and the whole input is applied.
        JSONObject originJsonObject = getSuperProperty(instanceName);
        if (originJsonObject != null) {
            JSONObject updateJsonObject = new JSONObject();
            Iterator<String> iterator = targetJsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object targetObject = targetJsonObject.opt(key);
                // opt returns null only for a missing key, so a key absent from the current super
                // properties always counts as new; a stored JSON null is a non-null object and is
                // compared by equals.
                Object originObject = originJsonObject.opt(key);
                boolean isNewKey = false;
                if (originObject == null) {
                    isNewKey = true;
                } else {
                    // Numbers compare by double value, so 3 and 3.0 count as equal and are
                    // filtered out; current {"level":3,"vip":true} with input
                    // {"level":3.0,"vip":false,"coins":10} leaves {"vip":false,"coins":10}.
                    if (originObject instanceof Number && targetObject instanceof Number) {
                        double originDouble = ((Number) originObject).doubleValue();
                        double targetDouble = ((Number) targetObject).doubleValue();
                        isNewKey = originDouble != targetDouble;
                    } else {
                        // Other values use equals, so a type change such as the string "3"
                        // replacing the number 3 counts as a change.
                        isNewKey = !originObject.equals(targetObject);
                    }
                }
                if (isNewKey) {
                    try {
                        // A failed put is logged for that key and the remaining keys are still
                        // processed.
                        updateJsonObject.put(key, targetObject);
                    } catch (JSONException e) {
                        DGLog.e("TA-" + instanceName, "updateProperties: put failed for key " + key + ", err=" + e.getMessage());
                    }
                }
            }
            finalJsonObject = updateJsonObject;
        }
        // When every key matched its current value the filtered object is empty and no update is
        // scheduled.
        if (finalJsonObject.length() > 0) {
            // Copied into a variable assigned once because a lambda may only capture effectively
            // final locals, and finalJsonObject is reassigned above.
            JSONObject finalJsonObject1 = finalJsonObject;
            // Both calls inside go back through the public methods, so listeners receive the
            // filtered object as super properties and then as a user set, in that order.
            AppContext.run(() -> {
                TA.setSuperProperties(instanceName, finalJsonObject1);
                TA.userSet(instanceName, finalJsonObject1);
            });
        }
    }
}
