/*
 * Gson-mapped model of the server configuration: a list of rules, a whitelist of strings and a
 * day-indexed list of LifeCycle rate steps that applies to the whole configuration. The list
 * getters return a new empty list in place of null, so callers can iterate without null checks.
 * getRateWholeLc resolves a login day to the rate of the last step whose start day has been
 * reached, and hasRateWholeLc tells whether any step exists at all.
 */
package com.melteno.analytics.thinkingdata.control.config;

import com.melteno.analytics.thinkingdata.control.config.rule.LifeCycle;
import com.melteno.analytics.thinkingdata.control.config.rule.Rule;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ServerConfiguration {

    @SerializedName("rules")
    private List<Rule> rules;
    @SerializedName("whitelist")
    private List<String> whitelist;
    @SerializedName("rate_whole_LC")
    private List<LifeCycle> rateWholeLc;

    public List<Rule> getRules() {
        return rules == null ? new ArrayList<>() : rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public List<String> getWhitelist() {
        return whitelist == null ? new ArrayList<>() : whitelist;
    }

    public void setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist;
    }

    /**
     * 获取通用默认比率
     */
    public float getRateWholeLc(int loginDay) {
        // Scans from the end, so steps are expected in ascending fromDay order: with steps (0,
        // 0.5) and (7, 0.2), loginDay 10 returns 0.2 and loginDay 3 returns 0.5.
        if (rateWholeLc != null) {
            for (int i = rateWholeLc.size() - 1; i >= 0; i--) {
                if (rateWholeLc.get(i).getFromDay() <= loginDay) {
                    return rateWholeLc.get(i).getRate();
                }
            }
        }
        // A null list, an empty list, or a loginDay below every fromDay (for example loginDay 0
        // when the first step starts at day 1) all give the full rate 1.0.
        return 1.0f;
    }

    public boolean hasRateWholeLc() {
        return rateWholeLc != null && !rateWholeLc.isEmpty();
    }

    public void setRateWholeLc(List<LifeCycle> rateWholeLc) {
        this.rateWholeLc = rateWholeLc;
    }

}
