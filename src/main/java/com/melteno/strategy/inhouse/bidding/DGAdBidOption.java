/*
 * Parses bid timing and pricing options from a JSON object. Each key that is present overrides its
 * default, and an absent key keeps it. Time keys are given in seconds and stored in milliseconds;
 * the loss rate is a fraction stored as a percentage.
 */
package com.melteno.strategy.inhouse.bidding;

import com.melteno.googlead.common.model.DGAdGrade;

import org.json.JSONObject;

public class DGAdBidOption {

    // 低等级竞价丢弃概率(百分比)
    private int mLosePR = 10;
    // 启动延迟
    private long mDelay = 15 * 1000;
    // 自身间隔
    private long mInterval = 10 * 1000;
    // 缓存中间隔
    private long mFilledInterval = 30 * 1000;
    // 失败后间隔
    private long mBreakInterval = 6 * 1000;
    private float mHighPercent = 1.5f;
    private float mMiddlePercent = 1.1f;
    private float mLowPercent = 1.65f;

    /**
     * Minimum relative raise a same-grade bid needs over the cached price. The group uses 1 plus
     * this value as a multiplier.
     */
    private float mUpHighPercent = 0.05f;
    private float mUpMiddlePercent = 0.10f;
    private float mUpLowPercent = 0.15f;

    /**
     * Defaults to DGAdGrade's all-value. bid_group replaces it with the raw long from the config.
     */
    private long mGroupGrades = DGAdGrade.Companion.getAllValue();

    public static DGAdBidOption buid(JSONObject config) {
        DGAdBidOption option = new DGAdBidOption();
        if (config.has("bid_fail_lowecpm_pct")) {
            // For example, 0.25 gives 25. The cast truncates, so 0.29 gives 28 because 0.29 * 100
            // is slightly below 29 in double. A non-numeric value makes optDouble return NaN,
            // which casts to 0.
            option.mLosePR = (int) (config.optDouble("bid_fail_lowecpm_pct") * 100);
        }
        if (config.has("bid_launch_time")) {
            // 20 gives 20000 ms. A non-numeric value gives 0, and launch then starts without a
            // delay.
            option.mDelay = config.optLong("bid_launch_time") * 1000;
        }
        if (config.has("bid_start_time")) {
            option.mInterval = config.optLong("bid_start_time") * 1000;
        }
        if (config.has("bid_queue_time")) {
            option.mBreakInterval = config.optLong("bid_queue_time") * 1000;
        }
        if (config.has("suc_queue_time")) {
            option.mFilledInterval = config.optLong("suc_queue_time") * 1000;
        }
        if (config.has("bid_group")){
            option.mGroupGrades  = config.optLong("bid_group");
        }
        if (config.has("bid_pct_high")) {
            option.mHighPercent = (float) config.optDouble("bid_pct_high");
        }
        if (config.has("bid_pct_middle")) {
            option.mMiddlePercent = (float) config.optDouble("bid_pct_middle");
        }
        if (config.has("bid_pct_low")) {
            option.mLowPercent = (float) config.optDouble("bid_pct_low");
        }
        if (config.has("secfill_pct_high")) {
            option.mUpHighPercent = (float) config.optDouble("secfill_pct_high");
        }
        if (config.has("secfill_pct_middle")) {
            option.mUpMiddlePercent = (float) config.optDouble("secfill_pct_middle");
        }
        if (config.has("secfill_pct_low")) {
            option.mUpLowPercent = (float) config.optDouble("secfill_pct_low");
        }
        return option;
    }

    public int getLosePR() {
        return mLosePR;
    }

    public long getDelay() {
        return mDelay;
    }

    public long getInterval() {
        return mInterval;
    }


    public long getBreakInterval() {
        return mBreakInterval;
    }

    public long getFilledInterval() {
        return mFilledInterval;
    }

    public float getHighPercent() {
        return mHighPercent;
    }

    public float getMiddlePercent() {
        return mMiddlePercent;
    }

    public float getLowPercent() {
        return mLowPercent;
    }

    public float getUpHighPercent() {
        return mUpHighPercent;
    }

    public float getUpMiddlePercent() {
        return mUpMiddlePercent;
    }

    public float getUpLowPercent() {
        return mUpLowPercent;
    }

    public long getGroupGrades() {
        return mGroupGrades;
    }
}
