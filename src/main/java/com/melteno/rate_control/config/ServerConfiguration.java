/*
 * Holds the remote configuration that Gson fills from JSON: rules, a whitelist and a day-staged
 * global rate. Absent lists read back as empty and an absent stage list as a neutral rate of 1.0.
 */
package com.melteno.rate_control.config;

import com.melteno.rate_control.config.rule.LifeCycle;
import com.melteno.rate_control.config.rule.Rule;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 远程配置对象
 */
public class ServerConfiguration
{

    /**
     * 规则列表
     */
    @SerializedName("rules")
    private List<Rule> rules;

    /**
     * 白名单
     */
    @SerializedName("whitelist")
    private List<String> whitelist;

    /**
     * 全局 rate 分级
     */
    @SerializedName("rate_whole_LC")
    private List<LifeCycle> rateWholeLc;

    public List<Rule> getRules()
    {
        return rules == null ? new ArrayList<>() : rules;
    }

    public void setRules(List<Rule> rules)
    {
        this.rules = rules;
    }

    public List<String> getWhitelist()
    {
        return whitelist == null ? new ArrayList<>() : whitelist;
    }

    public void setWhitelist(List<String> whitelist)
    {
        this.whitelist = whitelist;
    }

    public float getRateWholeLc(int day)
    {
        if (rateWholeLc == null)
        {
            return 1.0F;
        }

        // Scans from the end for the first stage with fromDay at most day; with stages
        // (0,1.0),(7,0.5),(30,0.2), day 10 gives 0.5.
        for (int i = rateWholeLc.size() - 1; i >= 0; --i)
        {
            if (rateWholeLc.get(i).getFromDay() <= day)
            {
                return rateWholeLc.get(i).getRate();
            }
        }
        // Reached when every stage starts after day, e.g. day 3 with a first stage at day 7.
        return 1.0F;
    }

    public boolean hasRateWholeLc()
    {
        return rateWholeLc != null && !rateWholeLc.isEmpty();
    }

    public void setRateWholeLc(List<LifeCycle> rateWholeLc)
    {
        this.rateWholeLc = rateWholeLc;
    }

}
