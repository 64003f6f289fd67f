/*
 * Groups event names under a type with one shared rate, as read from JSON by Gson; getters replace
 * null with an empty string or list.
 */
package com.melteno.rate_control.config.rule;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class EventTypeConfig
{

    /**
     * 该组事件的 rate，保留两位小数
     */
    @SerializedName("rate")
    private float rate;

    /**
     * 事件所属类型
     */
    @SerializedName("type")
    private String type = "";

    /**
     * 该类型对应的事件名列表
     */
    @SerializedName("events")
    private List<String> events;

    /**
     * 事件类型
     */
    public String getType()
    {
        return type == null ? "" : type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public float getRate()
    {
        // Rounds half up to two decimals via BigDecimal, so a stored 0.125 reads back as 0.13; the
        // stored field is left untouched.
        return BigDecimal.valueOf(rate).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    public void setRate(float rate)
    {
        this.rate = rate;
    }

    public List<String> getEvents()
    {
        return events == null ? new ArrayList<>() : events;
    }

    public void setEvents(List<String> events)
    {
        this.events = events;
    }

}
