/*
 * Gson-mapped targeting rule taken from the server configuration. It carries an id, a country
 * list, an app version, comma-separated user tags, validity and creation timestamps,
 * per-event-type rates and its own day-indexed rate schedule. Getters turn a null id into "" and a
 * null event-type list into an empty list. Countries and app version are returned as stored and
 * may be null. getRateSpecialLc resolves a login day to a rate by the same backward scan that
 * ServerConfiguration uses.
 */
package com.melteno.analytics.thinkingdata.control.config.rule;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Rule {

    @SerializedName("rule_id")
    private String ruleId;
    @SerializedName("countries")
    private List<String> countries;
    @SerializedName("app_version")
    private AppVersion appVersion;
    @SerializedName("user_tag")
    private String userTag;
    @SerializedName("valid_from")
    private long validFrom;

    @SerializedName("event_type")
    private List<EventTypeConfig> eventType;
    @SerializedName("created_time")
    private long createdTime;

    @SerializedName("rate_special_LC")
    private List<LifeCycle> rateSpecialLc;

    public String getRuleId() {
        return ruleId == null ? "" : ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public List<String> getCountries() {
        return countries;
    }

    public void setCountries(List<String> countries) {
        this.countries = countries;
    }

    public AppVersion getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Returns null rather than an empty list when the raw tag string is null or empty.
     */
    public List<String> getUserTag() {
        if (TextUtils.isEmpty(userTag)) {
            return null;
        }
        final List<String> tagList = new ArrayList<>();
        // Splits on commas and absorbs the whitespace around them, then drops empty pieces: "a ,
        // b,,c" splits into a, b, "" and c, and yields [a, b, c]. Whitespace before the first tag
        // or after the last is not removed.
        final String[] tags = userTag.split("\\s*,\\s*");
        for (String tag : tags) {
            if (!TextUtils.isEmpty(tag)) {
                tagList.add(tag);
            }
        }
        return tagList;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    public List<EventTypeConfig> getEventType() {
        return eventType == null ? new ArrayList<>() : eventType;
    }

    public void setEventType(List<EventTypeConfig> eventType) {
        this.eventType = eventType;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public float getRateSpecialLc(int loginDay) {
        if (rateSpecialLc != null) {
            // Returns the rate of the last step whose fromDay is at most loginDay, which assumes
            // ascending fromDay order. It gives 1.0 when the schedule is null or empty, or when no
            // step has been reached yet.
            for (int i = rateSpecialLc.size() - 1; i >= 0; i--) {
                if (rateSpecialLc.get(i).getFromDay() <= loginDay) {
                    return rateSpecialLc.get(i).getRate();
                }
            }
        }
        return 1.0f;
    }

    public boolean hasRateSpecialLc() {
        return rateSpecialLc != null && !rateSpecialLc.isEmpty();
    }

    /**
     * Stores the given list as this rule's own schedule, the one read by getRateSpecialLc and
     * hasRateSpecialLc.
     */
    public void setRateWholeLc(List<LifeCycle> rateWholeLc) {
        this.rateSpecialLc = rateWholeLc;
    }
}
