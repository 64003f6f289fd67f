/*
 * Reads a placement's JSON config into typed values. Substitute fields (discount, max shows, queue
 * time in milliseconds, Admob request rounds) and the bid option are read for every placement.
 * Launch delay and the schedule, refresh and replace intervals are read only for non-substitute
 * placements, and stay 0 otherwise. Refresh and replace come in seconds, are converted to
 * milliseconds and clamped to a minimum. The raw JSON is kept so per-platform sections can be
 * fetched later.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.bidding.DGAdBidOption;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import org.json.JSONObject;

public class DGAdOption {

    /**
     * These defaults and minimums are in seconds and are multiplied by 1000 where used.
     */
    private static final int DEF_REPLACE_SECS = 10;
    private static final int MIN_REPLACE_SECS = 3;

    private static final int DEF_REFRESH_SECS = 30;
    private static final int MIN_REFRESH_SECS = 3;

    private JSONObject mRawJson;
    private long mLaunchDelay;
    private long mSchedualInterval;
    private long mRefreshInterval;
    private long mReplaceInterval;
    private double subsDiscount;
    private int subsLimitMillis;
    private int subsMaxPresents;
    private DGAdBidOption mBidOption;
    private int admobRequestTimes;

    public static DGAdOption build(final JSONObject json, boolean subs) {
        final DGAdOption option = new DGAdOption(json);
        option.subsDiscount = json.optDouble("tp_ecpm_off", 1.0); //tp_ecpm_off/tp_queue_time/tp_max_show
        option.subsMaxPresents = json.optInt("tp_max_show", 1);
        // Given in minutes. The default 2 becomes 2 × 60 × 1000 = 120000 ms.
        option.subsLimitMillis = json.optInt("tp_queue_time", 2) * 60 * 1000;
        option.admobRequestTimes = json.optInt("admob_request_times", 3);
        if (!subs) {
            option.mLaunchDelay = json.optLong("start_time", 0);
            // Taken as milliseconds with no conversion, unlike the refresh and replace times. The
            // default is 10 × 1000 = 10000.
            option.mSchedualInterval = json.optLong("queue_time", DEF_REPLACE_SECS * 1000);
            option.mRefreshInterval = json.optLong("refresh_time", DEF_REFRESH_SECS) * 1000;
            option.mReplaceInterval = json.optLong("b_replace_time", DEF_REPLACE_SECS) * 1000;

            // Example: `refresh_time` 1 gives 1000 ms, which is below 3000, so it is logged and
            // raised to 3000.
            if (option.mRefreshInterval < DGAdOption.MIN_REFRESH_SECS * 1000) {
                DGAdLog.INSTANCE.e("DGAdOption", "refresh_time: " + option.mRefreshInterval + " < " + DGAdOption.MIN_REFRESH_SECS * 1000);
                option.mRefreshInterval = DGAdOption.MIN_REFRESH_SECS * 1000;
            }

            if (option.mReplaceInterval < DGAdOption.MIN_REPLACE_SECS * 1000) {
                DGAdLog.INSTANCE.e("DGAdOption", "b_replace_time: " + option.mReplaceInterval + " < " + MIN_REPLACE_SECS * 1000);
                option.mReplaceInterval = DGAdOption.MIN_REPLACE_SECS * 1000;
            }

        }
        option.mBidOption = DGAdBidOption.buid(json);
        return option;
    }

    /**
     * Stores only the JSON. Every other field stays at its zero default unless `build` sets it.
     */
    public DGAdOption(final JSONObject config) {
        mRawJson = config;
    }
    public long getLaunchDelay() { return mLaunchDelay; }
    public long getSchedualInterval() { return mSchedualInterval; }
    public long getRefreshInterval() { return mRefreshInterval; }
    public long getReplaceInterval() { return mReplaceInterval; }
    public int getSubsMaxPresents() { return this.subsMaxPresents; }
    public int getSubsLimitMillis() { return this.subsLimitMillis; }
    public double getSubsDiscount() { return this.subsDiscount; }
    public DGAdBidOption getBidOption() { return mBidOption; }
    public int getAdmobRequestTimes() { return this.admobRequestTimes;}
    /**
     * Returns the sub-object stored under the platform's config key. `optJSONObject` yields null
     * when the key is absent or not an object.
     */
    public JSONObject getPlatformConfig(DGAdPlatform platform) {
        final String key = DGAdConfig.platformToString(platform);
        return mRawJson.optJSONObject(key);
    }

}
