/*
 * One step of a day-indexed rate schedule: the login day from which the step applies and its rate.
 * The rate is read back rounded to two decimals, half-up, so 0.125 becomes 0.13.
 */
package com.melteno.analytics.thinkingdata.control.config.rule;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LifeCycle {

    @SerializedName("from_day")
    private int fromDay;
    @SerializedName("rate")
    private float rate;

    public int getFromDay() {
        return fromDay;
    }

    public float getRate() {
        return BigDecimal.valueOf(rate)
                .setScale(2, RoundingMode.HALF_UP)
                .floatValue();
    }

    public void setFromDay(int fromDay) {
        this.fromDay = fromDay;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }
}
