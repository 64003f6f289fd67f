/*
 * Gson-mapped entry that pairs a type string and a rate with a list of event names. Its getters
 * return an empty string for a null type and a new empty list for null events.
 */
package com.melteno.analytics.thinkingdata.control.config.rule;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class EventTypeConfig {

    /**
     * The default "" is replaced if the JSON carries an explicit null or setType(null) is called,
     * which is why getType checks for null again.
     */
    @SerializedName("type")
    private String type = "";
    @SerializedName("rate")
    private float rate;
    @SerializedName("events")
    private List<String> events;

    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Rounds to two decimals, half-up, through BigDecimal: a stored 0.125 reads back as 0.13, and
     * a float such as 0.1f, widened to 0.10000000149011612, reads back as 0.1.
     */
    public float getRate() {
        return BigDecimal.valueOf(rate)
                .setScale(2, RoundingMode.HALF_UP)
                .floatValue();
    }

    public void setRate(float rate) {
        this.rate = rate;
    }


    public void setEvents(List<String> events) {
        this.events = events;
    }

    public List<String> getEvents() {
        return events == null ? new ArrayList<>() : events;
    }
}
