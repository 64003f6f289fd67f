/*
 * Describes one targeting rule that Gson reads from JSON, with its matching criteria, timestamps
 * and rates. Event groups read back as an empty list when missing, while countries and app version
 * come back as stored and may be null, and user tags are null when unset.
 */
package com.melteno.rate_control.config.rule;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置规则
 */
public class Rule
{

    /**
     * 规则唯一标识
     */
    @SerializedName("rule_id")
    private String ruleId;

    /**
     * 国家代码列表
     */
    @SerializedName("countries")
    private List<String> countries;

    /**
     * 版本规则
     */
    @SerializedName("app_version")
    private AppVersion appVersion;

    /**
     * 用户分组 tag，多个以逗号分隔
     */
    @SerializedName("user_tag")
    private String userTag;

    /**
     * 规则生效起始时间戳
     */
    @SerializedName("valid_from")
    private long validFrom;

    /**
     * 规则创建时间戳
     */
    @SerializedName("created_time")
    private long createdTime;

    /**
     * 按事件分组的 rate 配置列表
     */
    @SerializedName("event_type")
    private List<EventTypeConfig> eventType;
    /**
     * Day-staged rates specific to this rule, looked up by getRateSpecialLc.
     */
    @SerializedName("rate_special_LC")
    private List<LifeCycle> rateSpecialLc;

    public String getRuleId()
    {
        return ruleId == null ? "" : ruleId;
    }

    public void setRuleId(String ruleId)
    {
        this.ruleId = ruleId;
    }

    public List<String> getCountries()
    {
        return countries;
    }

    public void setCountries(List<String> countries)
    {
        this.countries = countries;
    }

    public AppVersion getAppVersion()
    {
        return appVersion;
    }

    public void setAppVersion(AppVersion appVersion)
    {
        this.appVersion = appVersion;
    }

    public List<String> getUserTag()
    {
        // Null or empty text yields null rather than an empty list; a text of only commas, such as
        // ",", still yields an empty list.
        if (isEmpty(userTag))
        {
            return null;
        }
        List<String> tags = new ArrayList<>();
        // Splitting on commas with surrounding whitespace turns "a, b,,c" into a, b, an empty
        // piece and c; the empty piece is skipped below.
        for (String tag : userTag.split("\\s*,\\s*"))
        {
            if (!isEmpty(tag))
            {
                tags.add(tag);
            }
        }
        return tags;
    }

    public void setUserTag(String userTag)
    {
        this.userTag = userTag;
    }

    public long getValidFrom()
    {
        return validFrom;
    }

    public void setValidFrom(long validFrom)
    {
        this.validFrom = validFrom;
    }

    public long getCreatedTime()
    {
        return createdTime;
    }

    public void setCreatedTime(long createdTime)
    {
        this.createdTime = createdTime;
    }

    public List<EventTypeConfig> getEventType()
    {
        return eventType == null ? new ArrayList<>() : eventType;
    }

    public void setEventType(List<EventTypeConfig> eventType)
    {
        this.eventType = eventType;
    }

    public float getRateSpecialLc(int day)
    {
        if (rateSpecialLc == null)
        {
            return 1.0F;
        }

        // The last stage in list order whose fromDay is at most day wins, and 1.0 is returned when
        // none qualifies or the list is missing.
        for (int i = rateSpecialLc.size() - 1; i >= 0; --i)
        {
            if (rateSpecialLc.get(i).getFromDay() <= day)
            {
                return rateSpecialLc.get(i).getRate();
            }
        }
        return 1.0F;
    }

    public boolean hasRateSpecialLc()
    {
        return rateSpecialLc != null && !rateSpecialLc.isEmpty();
    }

    public void setRateSpecialLc(List<LifeCycle> rateSpecialLc)
    {
        this.rateSpecialLc = rateSpecialLc;
    }

    private static boolean isEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

}
