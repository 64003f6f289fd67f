/*
 * One stage of a day-based rate schedule: the rate that applies from a given day on, read back
 * rounded half up to two decimals, so 0.125 becomes 0.13.
 */
package com.melteno.rate_control.config.rule;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LifeCycle
{

    /**
     * 第几天开始生效
     */
    @SerializedName("from_day")
    private int fromDay;

    /**
     * 该阶段的 rate，保留两位小数
     */
    @SerializedName("rate")
    private float rate;

    public int getFromDay()
    {
        return fromDay;
    }

    public void setFromDay(int fromDay)
    {
        this.fromDay = fromDay;
    }

    public float getRate()
    {
        return BigDecimal.valueOf(rate).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    public void setRate(float rate)
    {
        this.rate = rate;
    }

}
