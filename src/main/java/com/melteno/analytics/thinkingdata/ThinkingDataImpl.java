/*
 * Adapts the ITA analytics interface to ThinkingData instances picked by label. Overloads without
 * a label use TALabel.DEFAULT, and labelled ones map the string through TALabel.fromString. Every
 * call goes to ThinkingData.sharedInstance, so super properties, session times and the revenue
 * switch live in those shared instances, not in this class. Ad events share one payload builder,
 * toAdJson. Most of them first save the ad id as last_ad_id and playing_ad_id super properties.
 * Banner revenue is buffered in BannerAdDataManager and sent as one ad_show_banner event when a
 * per-install-day count is reached, when the game is created, or on app pause if the banner config
 * asks for it.
 */
package com.melteno.analytics.thinkingdata;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.thinkingdata.android.TDPresetProperties;

import com.melteno.analytics.thinkingdata.banner.BannerAdConfig;
import com.melteno.analytics.thinkingdata.banner.BannerAdDataManager;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.sdk.ITA;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingDataImpl implements ITA {
    private static final String TAG = "ThinkingDataImpl";


    /**
     * Each instance registers its own lifecycle callbacks when it is built. Only app pause and
     * game create do any work; the other callbacks are empty.
     */
    public ThinkingDataImpl() {
        AppContext.getInstance().registerAppLifecycleCallbacks(new AppContext.AppLifecycleCallbacks() {
            @Override
            public void onAppDidResume(Context context) {

            }

            @Override
            public void onAppDidPause(Context context) {
                // On app pause, buffered banner revenue is flushed only when a banner config
                // exists and asks for tracking on going to the background. Otherwise the buffer
                // waits for the count threshold or the next game create.
                BannerAdConfig bannerAdConfig = Info.getBannerAdConfig();
                if (bannerAdConfig != null &&
                        bannerAdConfig.isNeedTrackWithBack()) {
                    trackBannerRevenue();
                }
            }

            @Override
            public void onGameDidCreate(Activity activity) {
                // Flushes whatever banner data is buffered when the game activity is created,
                // whatever the banner config says. trackBannerRevenue still returns early if
                // revenue tracking is off or the buffer is empty.
                trackBannerRevenue();
            }

            @Override
            public void onGameDidDestroy(Activity activity) {

            }

            @Override
            public void onGameDidPause(Activity activity) {

            }

            @Override
            public void onGameDidResume(Activity activity) {

            }
        });
    }


    @Override
    public boolean isInitialized() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).isInitialized();
    }

    @Override
    public boolean isInitialized(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).isInitialized();
    }


    /**
     * Session accessors act on the DEFAULT instance only. userSet reads the FIRST_PARTY instance's
     * session time on its own.
     */
    @Override
    public long getSessionTime() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getSessionTime();
    }

    @Override
    public void setSessionTime(long sessionTime) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).setSessionTime(sessionTime);
    }


    @Override
    public long getLastEventSessionTime() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getLastEventSessionTime();
    }

    @Override
    public void setLastEventSessionTime(long lastEventSessionTime) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).setLastEventSessionTime(lastEventSessionTime);
    }

    @Override
    public void updateSessionTime() {
        ThinkingData.sharedInstance(TALabel.DEFAULT).updateSessionTime();
    }

    @Override
    public String getDeviceId() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getDeviceId();
    }

    @Override
    public String getDeviceId(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).getDeviceId();
    }

    /**
     * The distinct id returned here is the instance's guest id, not its account id.
     */
    @Override
    public String getDistinctId() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getGuestId();
    }

    @Override
    public String getDistinctId(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).getGuestId();
    }


    @Override
    public String getAccountId() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getAccountId();
    }

    @Override
    public String getAccountId(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).getAccountId();
    }

    @Override
    public void clearSuperProperties() {
        ThinkingData.sharedInstance(TALabel.DEFAULT).clearSuperProperty();
    }

    @Override
    public void clearSuperProperties(String label) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).clearSuperProperty();
    }

    @Override
    public void unsetSuperProperty(String k) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).unsetSuperProperty(k);
    }

    @Override
    public void unsetSuperProperty(String label, String k) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).unsetSuperProperty(k);
    }

    @Override
    public void enableAutoTrack() {
        ThinkingData.sharedInstance(TALabel.DEFAULT).enableAutoTrack();
    }

    @Override
    public void enableAutoTrack(String label) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).enableAutoTrack();
    }

    @Override
    public boolean isUserEnabled() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).isUserEnabled();
    }

    @Override
    public boolean isUserEnabled(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).isUserEnabled();
    }

    @Override
    public void userEnable(boolean userEnable) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).userEnable(userEnable);
    }

    @Override
    public void userEnable(String label, boolean userEnable) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userEnable(userEnable);
    }

    @Override
    public void logout() {
        ThinkingData.sharedInstance(TALabel.DEFAULT).logout();
    }

    @Override
    public void logout(String label) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).logout();
    }

    @Override
    public void userDelete() {
        ThinkingData.sharedInstance(TALabel.DEFAULT).userDelete();
    }

    @Override
    public void userDelete(String label) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userDelete();
    }

    /**
     * The argument is passed to login as the logged-in id of the DEFAULT instance, just as
     * accountId is in the labelled overload.
     */
    @Override
    public void login(String guestId) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).login(guestId);
    }

    @Override
    public void login(String label, String accountId) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).login(accountId);
    }


    /**
     * The body is empty, so calls have no effect.
     */
    @Override
    @Deprecated
    public void setReYunAttribution(String label, JSONObject paramsMap) {
    }

    /**
     * String and JSONObject properties are forwarded unchanged. Only the labelled overloads take a
     * JSONObject.
     */
    @Override
    public void track(String eventName, String s) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).track(eventName, s);
    }

    @Override
    public void track(String label, String eventName, String s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).track(eventName, s);
    }

    @Override
    public void track(String label, String eventName, JSONObject s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).track(eventName, s);
    }

    @Override
    public void trackFirstEvent(String eventName, String s) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).trackFirstEvent(eventName, s);
    }

    @Override
    public void trackFirstEvent(String label, String eventName, String s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackFirstEvent(eventName, s);
    }

    @Override
    public void trackFirstEvent(String label, String eventName, JSONObject s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackFirstEvent(eventName, s);
    }

    /**
     * Updatable and overwritable events are keyed by eventId, which is passed through untouched.
     */
    @Override
    public void trackUpdatableEvent(String eventName, String s, String eventId) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).trackUpdatableEvent(eventName, s, eventId);
    }

    @Override
    public void trackUpdatableEvent(String label, String eventName, String s, String eventId) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackUpdatableEvent(eventName, s, eventId);
    }

    @Override
    public void trackUpdatableEvent(String label, String eventName, JSONObject s, String eventId) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackUpdatableEvent(eventName, s, eventId);
    }

    @Override
    public void trackOverWritableEvent(String label, String eventName, String s, String eventId) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackOverWritableEvent(eventName, s, eventId);
    }

    @Override
    public void trackOverWritableEvent(String eventName, String s, String eventId) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).trackOverWritableEvent(eventName, s, eventId);
    }

    @Override
    public void trackOverWritableEvent(String label, String eventName, JSONObject s, String eventId) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackOverWritableEvent(eventName, s, eventId);
    }

    @Override
    public void setSuperProperties(String s) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).setSuperProperty(s);
    }

    @Override
    public void setSuperProperties(String label, String s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(s);
    }

    @Override
    public void setSuperProperties(String label, JSONObject s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(s);
    }

    @Override
    public JSONObject getSuperProperty(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).getSuperProperty();
    }

    /**
     * Converts the instance's preset properties to event-property JSON, or returns null when the
     * instance gives none.
     */
    @Override
    public JSONObject getPresetProperty(String label) {
        TDPresetProperties p = ThinkingData.sharedInstance(TALabel.fromString(label)).getPresetProperty();
        return p != null ? p.toEventPresetProperties() : null;
    }

    /**
     * A call with exactly one property name binds to the (String, String) overload above, because
     * Java prefers the fixed-arity method. Both end in the same unsetSuperProperty call.
     */
    @Override
    public void unsetSuperProperty(String label, String... property) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).unsetSuperProperty(property);
    }

    /**
     * Makes the same call as clearSuperProperties(label).
     */
    @Override
    public void clearSuperProperty(String label) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).clearSuperProperty();
    }

    /**
     * Sends to DEFAULT directly, so it never adds the FIRST_PARTY current_session_time field.
     */
    @Override
    public void userSet(String s) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).setUserProperty(s);
    }

    @Override
    public void userSet(String label, String s) {
        // Parses the text and delegates to the JSONObject overload, so the FIRST_PARTY session
        // stamp still applies. Malformed JSON is only logged, and nothing is sent.
        try {
            userSet(label, new JSONObject(s));
        } catch (JSONException e) {
            Log.e(TAG, "userSet stringToJson fail: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void userSet(String label, JSONObject s) {
        // label must not be null, because equals is called on it. Only the exact string form of
        // TALabel.FIRST_PARTY takes this branch.
        if (label.equals(TALabel.FIRST_PARTY.toString())) {
            try {
                // Copies through a string round trip so that adding current_session_time does not
                // change the caller's object.
                JSONObject ss = new JSONObject(s.toString());
                // The session time is refreshed before it is read. Dividing the long by 1000 is
                // integer division, so 125999 becomes 125.
                ThinkingData.sharedInstance(TALabel.FIRST_PARTY).updateSessionTime();
                ss.put("current_session_time", ThinkingData.sharedInstance(TALabel.FIRST_PARTY).getSessionTime() / 1000);
                ThinkingData.sharedInstance(TALabel.fromString(label)).setUserProperty(ss);
                // Returns on success. On a JSONException the code falls through and sends the
                // original object without the session field.
                return;
            } catch (JSONException e) {
                Log.e(TAG, "userSet fail: " + e.getLocalizedMessage());
            }
        }
        // Other labels, and a FIRST_PARTY call whose copy failed, send s as given.
        ThinkingData.sharedInstance(TALabel.fromString(label)).setUserProperty(s);
    }

    @Override
    public void userSetOnce(String s) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).setOnceUserProperty(s);
    }

    @Override
    public void userSetOnce(String label, String s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setOnceUserProperty(s);
    }

    @Override
    public void userSetOnce(String label, JSONObject s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setOnceUserProperty(s);
    }

    @Override
    public void userAdd(String s) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).userAdd(s);
    }

    @Override
    public void userAdd(String label, String s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userAdd(s);
    }

    @Override
    public void userAdd(String label, JSONObject s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userAdd(s);
    }

    @Override
    public void userAppend(String s) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).userAppend(s);
    }

    @Override
    public void userAppend(String label, String s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userAppend(s);
    }

    @Override
    public void userAppend(String label, JSONObject s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userAppend(s);
    }

    @Override
    public void userUnset(String property) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).unsetUserProperty(property);
    }

    @Override
    public void userUnset(String label, String property) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).unsetUserProperty(property);
    }

    @Override
    public void userUnset(String label, String... property) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).unsetUserProperty(property);
    }

    /**
     * Sends the same object both as user properties and as super properties, so later events of
     * that instance carry it too.
     */
    @Override
    public void property(String label, JSONObject s) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setUserProperty(s);
        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(s);
    }


    @Override
    public void setAttribution(String label, String token, String networkName, String campaignName,
                               String adgroupName, String creativeName, String tclid, String channel) {
        // Deduplicates per label through a stored network name. For example, label "Default" uses
        // the key attr_network_default. If the stored name is non-empty and equals networkName,
        // nothing is sent.
        String _ad_network = "attr_network";
        String NETWORK = String.format("%s_%s", _ad_network, label.toLowerCase());
        String old_ad_network = UserPrefs.getStringForKey(NETWORK, "");
        if (!TextUtils.isEmpty(old_ad_network) && old_ad_network.equals(networkName)) {
            return;
        }
        // An empty networkName never overwrites the stored name and never matches it, so such a
        // call always sends. The name is stored before the properties are built and sent.
        if (!TextUtils.isEmpty(networkName))
            UserPrefs.setStringForKey(NETWORK, networkName);

        String _ad_token = "adjust_id";
        String _ad_network_name = "ad_network";
        String _ad_campaign_name = "campaign";
        String _ad_group_name = "ad_group";
        String _ad_creative_name = "creative";
        String _ad_tclid = "track_name";
        String _ad_channel = "click_label";
        // Only non-empty arguments are added, each under its own property name. For example, token
        // becomes adjust_id, tclid becomes track_name and channel becomes click_label.
        JSONObject attrData = new JSONObject();
        try {
            if (!TextUtils.isEmpty(token))
                attrData.put(_ad_token, token);

            if (!TextUtils.isEmpty(networkName))
                attrData.put(_ad_network_name, networkName);

            if (!TextUtils.isEmpty(campaignName))
                attrData.put(_ad_campaign_name, campaignName);

            if (!TextUtils.isEmpty(adgroupName))
                attrData.put(_ad_group_name, adgroupName);

            if (!TextUtils.isEmpty(creativeName))
                attrData.put(_ad_creative_name, creativeName);

            if (!TextUtils.isEmpty(tclid))
                attrData.put(_ad_tclid, tclid);

            if (!TextUtils.isEmpty(channel))
                attrData.put(_ad_channel, channel);

            // One object is set as both user and super properties, so attribution sticks to the
            // user and to the events that follow.
            ThinkingData.sharedInstance(TALabel.fromString(label)).setUserProperty(attrData);
            ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(attrData);

        } catch (JSONException e) {
            Log.e(TAG, "trackAttribution: " + e);
        }
    }

    @Override
    public void trackAdImpression(String label, String adId, String adUnit, String adType, String adPlatform,
                                  String adUnitId, String adMediation, String adPosition, String adCreateId
            , String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {
        // When revenue tracking is on for this label, trackAdRevenue sends ad_show instead.
        // Returning here keeps each label to one source of ad_show. The debug log appears only
        // when the instance's logging is on.
        if (ThinkingData.sharedInstance(TALabel.fromString(label)).isEnableTrackRevenue()) {
            if (ThinkingData.sharedInstance(TALabel.fromString(label)).isLog())
                Log.d(TAG, label + " trackAdImpression 事件已经被 trackAdRevenue 事件替代");
            return;
        }

        // The ad id is saved as super properties before the event is tracked. The payload itself
        // is built separately by toAdJson and includes the mediation name.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("last_ad_id", adId);
            jsonObject.put("playing_ad_id", adId);
        } catch (JSONException e) {
            Log.e(TAG, "trackAdImpression: " + e);
        }
        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(jsonObject);
        ThinkingData.sharedInstance(TALabel.fromString(label)).track("ad_show",
                toAdJson(adId, adUnit, adType, adPlatform, adUnitId, adPosition, adMediation, adCreateId
                        , reviewCreativeId, dspId, dspName, waterfallTestName));
    }


    @Override
    public void trackAdRevenue(String label, String adId, String adUnit, String adType, String adPlatform,
                               String adUnitId, Double ecpm_double, String adMediation, String adPosition, String adCreateId
            , String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {

        // This is the opposite gate to trackAdImpression: it sends only while revenue tracking is
        // on for the label.
        if (!ThinkingData.sharedInstance(TALabel.fromString(label)).isEnableTrackRevenue()) {
            if (ThinkingData.sharedInstance(TALabel.fromString(label)).isLog())
                Log.d(TAG, label + " trackAdRevenue 事件已经被关闭");
            return;
        }
        // properties holds the ad-id super properties, and jsonObject holds the event payload plus
        // the eCPM fields.
        JSONObject properties = new JSONObject();
        JSONObject jsonObject = toAdJson(adId, adUnit, adType, adPlatform, adUnitId, adPosition, adMediation, adCreateId
                , reviewCreativeId, dspId, dspName, waterfallTestName);
        try {
            properties.put("last_ad_id", adId);
            properties.put("playing_ad_id", adId);
            jsonObject.put("ad_ecpm", ecpm_double);
            // eCPM is the price per thousand impressions, so one impression earns ecpm / 1000. For
            // example, an eCPM of 2.5 gives an ad_revenue of 0.0025. Without an eCPM both keys are
            // left out.
            if (ecpm_double != null) {
                jsonObject.put("ad_revenue", ecpm_double * 0.001);
            }
        } catch (JSONException e) {
            Log.e(TAG, "trackAdRevenue: " + e);
        }
        // The super properties are set first, then ad_show is tracked with the payload that
        // carries ad_ecpm and ad_revenue.
        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(properties);
        ThinkingData.sharedInstance(TALabel.fromString(label)).track("ad_show", jsonObject);
    }


    @Override
    public void trackAdDidClick(String label, String adId, String adUnit, String adType, String adPlatform,
                                String adUnitId, String adMediation, String adPosition, String adCreateId
            , String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {
        // Click events are reported without the mediation name
        ThinkingData.sharedInstance(TALabel.fromString(label)).track("ad_click",
                toAdJson(adId, adUnit, adType, adPlatform, adUnitId, adPosition, null, adCreateId
                        , reviewCreativeId, dspId, dspName, waterfallTestName));
    }

    @Override
    public void trackAdDidReward(String label, String adId, String adUnit, String adType, String adPlatform,
                                 String adUnitId, String adMediation, String adPosition, String adCreateId
            , String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {
        // Same pattern as the close handler: the ad id is set as super properties, then ad_reward
        // is tracked with the full toAdJson payload.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("last_ad_id", adId);
            jsonObject.put("playing_ad_id", adId);
        } catch (JSONException e) {
            Log.e(TAG, "trackAdDidReward: " + e);
        }
        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(jsonObject);
        ThinkingData.sharedInstance(TALabel.fromString(label)).track("ad_reward",
                toAdJson(adId, adUnit, adType, adPlatform, adUnitId, adPosition, adMediation, adCreateId
                        , reviewCreativeId, dspId, dspName, waterfallTestName));
    }

    @Override
    public void trackAdDidClose(String label, String adId, String adUnit, String adType, String adPlatform,
                                String adUnitId, String adMediation, String adPosition, String adCreateId
            , String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {

        // The ad id is saved as super properties before ad_close is tracked.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("last_ad_id", adId);
            jsonObject.put("playing_ad_id", adId);
        } catch (JSONException e) {
            Log.e(TAG, "trackAdDidClose: " + e);
        }
        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(jsonObject);
        ThinkingData.sharedInstance(TALabel.fromString(label)).track("ad_close",
                toAdJson(adId, adUnit, adType, adPlatform, adUnitId, adPosition, adMediation, adCreateId
                        , reviewCreativeId, dspId, dspName, waterfallTestName));

    }

    @Override
    public boolean isOn(String ta) {
        // The argument is treated as a label and resolved through TALabel.fromString.
        return ThinkingData.sharedInstance(TALabel.fromString(ta)).isOn();
    }

    /**
     * This switch is read by trackAdImpression, trackAdRevenue and, for DEFAULT only,
     * trackBannerRevenue.
     */
    @Override
    public void enableTrackRevenue(boolean enableTrackRevenue) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).setEnableTrackRevenue(enableTrackRevenue);
    }

    @Override
    public void enableTrackRevenue(String label, boolean enableTrackRevenue) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setEnableTrackRevenue(enableTrackRevenue);
    }

    @Override
    public void flush(String label) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).flush();
    }


    /**
     * These three setters write to Info rather than to any ThinkingData instance.
     */
    @Override
    public void setAccountId(String accountId) {
        Info.setAccountId(accountId);
    }

    @Override
    public void setDeviceId(String deviceId) {
        Info.setDeviceId(deviceId);
    }

    @Override
    public void setUserTag(String userTag) {
        Info.setUserTag(userTag);
    }

    @Override
    public void recordBannerRevenue(double revenue, String adPlatform, String adUnitId
            , String adUnitName, String adUnitFormat) {
        // Every entry is buffered first. The event is sent only once checkBannerRevenue finds the
        // count threshold reached.
        BannerAdDataManager.shared().addAdData(revenue, adPlatform, adUnitId, adUnitName, adUnitFormat);
        if (checkBannerRevenue()) {
            trackBannerRevenue();
        }
    }

    @Override
    public void trackBannerRevenue() {
        // Banner revenue always goes to DEFAULT. While its revenue tracking is off, the buffer is
        // left as it is and is not reset.
        if (!ThinkingData.sharedInstance(TALabel.DEFAULT).isEnableTrackRevenue())
            return;
        String data = BannerAdDataManager.shared().getData();
        if (TextUtils.isEmpty(data))
            return;
        try {
            JSONObject jsonObject = new JSONObject();
            // The buffered data must be JSON array text. It is sent wrapped under ad_list.
            jsonObject.put("ad_list", new JSONArray(data));
            ThinkingData.sharedInstance(TALabel.DEFAULT).track("ad_show_banner", jsonObject);
            // The buffer is reset only after track returns, so data that fails to parse stays
            // buffered. In debug builds the JSONException is rethrown as a RuntimeException;
            // otherwise it is logged.
            BannerAdDataManager.shared().reset();
        } catch (JSONException e) {
            if (AppContext.getInstance().isDebug()) {
                throw new RuntimeException(e);
            }
            Log.e(TAG, "trackBannerAdRevenue: " + e.getLocalizedMessage());
        }
    }

    private boolean checkBannerRevenue() {
        BannerAdConfig bannerAdConfig = Info.getBannerAdConfig();
        // Without a banner config, recording never triggers an automatic send.
        if (bannerAdConfig == null)
            return false;
        // The install day is shifted by one before the lookup. For example, an install day of 0
        // looks up getStep(1). Until the DEFAULT instance has a listener the day counts as 0.
        ThinkingDataListener listener = ThinkingData.sharedInstance(TALabel.DEFAULT).getListener();
        int step = bannerAdConfig.getStep((listener != null ? listener.getUserInstallDay() : 0) + 1);
        if (AppContext.getInstance().isEnableLog())
            Log.i(TAG, "step:" + step + " totalTimes:" + BannerAdDataManager.shared().getTotalTimes());
        // Returns true once the buffered total reaches the step for the day. For example, a step
        // of 3 with a total of 3 sends, and a total of 2 keeps buffering.
        return BannerAdDataManager.shared().getTotalTimes() >= step;
    }


    /**
     * The five base fields are always put. The optional fields are added only when non-empty, and
     * ad_mediation is left out when null is passed, as the click event does.
     */
    public static JSONObject toAdJson(String adId, String adUnit, String adType, String adPlatform,
                                      String adUnitId, String adPosition, String adMediation, String adCreateId
            , String reviewCreativeId, String dspId, String dspName, String waterfallTestName) {
        JSONObject ext = new JSONObject();
        try {
            ext.put("ad_id", adId);
            ext.put("ad_unit", adUnit);
            ext.put("ad_type", adType);
            ext.put("ad_platform", adPlatform);
            ext.put("ad_unit_id", adUnitId);
            // adPosition is JSON text, and only its numeric id is stored. For example, {"id":7}
            // stores 7, and a value with no usable id stores -1.
            if (!TextUtils.isEmpty(adPosition))
                ext.put("ad_position", getTokenId(adPosition));
            if (!TextUtils.isEmpty(adCreateId))
                ext.put("ad_create_id", adCreateId);
            if (!TextUtils.isEmpty(reviewCreativeId))
                ext.put("ad_review_creative_id", reviewCreativeId);
            if (!TextUtils.isEmpty(dspId))
                ext.put("ad_dsp_id", dspId);
            if (!TextUtils.isEmpty(dspName))
                ext.put("ad_dsp_name", dspName);
            if (!TextUtils.isEmpty(waterfallTestName))
                ext.put("ad_waterfall_test_name", waterfallTestName);
            if (!TextUtils.isEmpty(adMediation))
                ext.put("ad_mediation", adMediation);
        } catch (JSONException e) {
            Log.e(TAG, "toAdJson: " + e);
        }
        return ext;
    }

    /**
     * Returns -1 when the text is not a JSON object, has no id, or its id cannot be read as an
     * int. The parse error is logged.
     */
    public static int getTokenId(String str) {
        try {
            JSONObject impressionJson = new JSONObject(str);
            if (impressionJson.has("id")) {
                return impressionJson.getInt("id");
            }
        } catch (JSONException e) {
            Log.e(TAG, "getTokenId: " + e);
        }
        return -1;
    }
}
