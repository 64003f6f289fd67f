/*
 * Builds the pacing settings for one ad group from a strategy JSON object. build starts from the
 * constructor defaults and overrides each value whose key is present, turning second-valued keys
 * into milliseconds and logging an error for each missing key. It then takes the group's indexes
 * from getIndexs, drops invalid ones when the placement is in subs mode, and keeps only the
 * platform ids the factory supports for the placement's ad type. Callers read the result through
 * getters; only saturation can be changed afterwards.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.DGAdPlacementData;
import com.melteno.strategy.inhouse.factory.DGAdFactory;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DGAdStrategy {
    public static final String TAG = "DGAdStrategy";

    /**
     * Concurrency level of the group; Low unless build reads a "level" key, which is mapped
     * through DGAdGrade.fromValue.
     */
    private DGAdGrade mGrade;
    // 请求间隔
    private long mStartInterval;
    private long mRequestInterval;
    private long mRoundInterval;

    /**
     * Multiplier in thousandths: 1000 means ×1 and 2000 means ×2. build never leaves it below
     * 1000.
     */
    private long mDelayMultiple;
    /**
     * After build this is at least 1.
     */
    private long mFrozenReqNums;
    private long mFrozenMs;
    private long mSaturation;

    // 广告平台index
    private int[] mGoupIndexs;
    // 广告平台
    private String[] mPlatforms;

    /**
     * These defaults stay in effect for every key that build does not find.
     */
    public DGAdStrategy() {
        // 默认饱和度为1
        mSaturation = 1;
        // 首轮对象的请求延迟，单位：毫秒
        mStartInterval = 1000;
        // 组内平台轮流请求间隔，单位：毫秒
        mRequestInterval = 3000;
        // 组间平台轮流请求间隔，单位：毫秒
        mRoundInterval = 15000;
        // 间隔放大倍数
        mDelayMultiple = 1000;
        // 允许请求失败的次数
        mFrozenReqNums = 3;
        // 请求休眠时间，单位：毫秒
        mFrozenMs = 5000;
        // 并发级别，默认为“低”
        mGrade = DGAdGrade.Low;
    }

    /**
     * Returns the array under ad_ids[adIds] if it is non-empty, otherwise the non-empty array
     * under ad_ids["all"], otherwise null. A JSONException is reported to the handler and also
     * yields null. Example: with {"ad_ids":{"all":[0,2]}} and adIds "x", the result is [0,2].
     */
    public static JSONArray getIndexs(JSONObject strategicJson, String adIds) {
        if (strategicJson.has("ad_ids")) {
            try {
                JSONObject adIdsJson = strategicJson.getJSONObject("ad_ids");
                if (adIdsJson.has(adIds)) {
                    JSONArray array = adIdsJson.getJSONArray(adIds);
                    if (null != array && array.length() > 0) {
                        return array;
                    }
                }
                if (adIdsJson.has("all")) {
                    JSONArray array = adIdsJson.getJSONArray("all");
                    if (null != array && array.length() > 0) {
                        return array;
                    }
                }
            } catch (JSONException e) {
                DGAdHandler.INSTANCE.onException(e);
            }
        }
        return null;
    }

    /**
     * A key that is present but not numeric falls back to the default given to optLong or
     * optDouble, which matches the constructor default.
     */
    public static DGAdStrategy build(JSONObject strategicJson, String adIds, DGAdPlacementData placement) {
        int i;
        DGAdStrategy strategy = new DGAdStrategy();

        if (strategicJson.has("saturation")) {
            strategy.mSaturation = strategicJson.optLong("saturation", 1);
        } else {
            DGAdLog.INSTANCE.e(TAG, "saturation is not found!");
        }
        if (strategicJson.has("level")) {
            // 默认为“低”
            long grade = strategicJson.optLong("level", DGAdGrade.Low.getValue());
            strategy.mGrade = DGAdGrade.Companion.fromValue(grade);
        } else {
            DGAdLog.INSTANCE.e(TAG, "level is not found!");
        }
        if (strategicJson.has("loop_interval")) {
            // Seconds are converted to milliseconds and truncated, so 15.5 becomes 15500.
            strategy.mRoundInterval = (long) (strategicJson.optDouble("loop_interval", 15.0) * 1000);
        } else {
            DGAdLog.INSTANCE.e(TAG, "loop_interval is not found!");
        }
        if (strategicJson.has("start_interval")) {
            strategy.mStartInterval = (long) (strategicJson.optDouble("start_interval", 1.0) * 1000);
        } else {
            DGAdLog.INSTANCE.e(TAG, "start_interval is not found!");
        }
        if (strategicJson.has("request_interval")) {
            strategy.mRequestInterval = (long) (strategicJson.optDouble("request_interval", 3.0) * 1000);
        } else {
            DGAdLog.INSTANCE.e(TAG, "request_interval is not found!");
        }
        if (strategicJson.has("delay")) {
            strategy.mDelayMultiple = (long) (strategicJson.optDouble("delay", 1.0) * 1000);
            // A delay of 0.5 gives 500, which is below the ×1 floor, so it is reset to 1000.
            if (strategy.mDelayMultiple < 1000) {
                DGAdLog.INSTANCE.e(TAG, "invalid delay:" + strategy.mDelayMultiple);
                strategy.mDelayMultiple = 1000;
            }
        } else {
            DGAdLog.INSTANCE.e(TAG, "delay is not found!");
        }
        if (strategicJson.has("unfilled_times")) {
            strategy.mFrozenReqNums = strategicJson.optLong("unfilled_times", 3);
            // An unfilled_times of 0 or less is replaced by 3.
            if (strategy.mFrozenReqNums < 1) {
                DGAdLog.INSTANCE.e(TAG, "invalid unfilled_times:" + strategy.mFrozenReqNums);
                strategy.mFrozenReqNums = 3;
            }
        } else {
            DGAdLog.INSTANCE.e(TAG, "unfilled_times is not found!");
        }
        if (strategicJson.has("request_sleep")) {
            strategy.mFrozenMs = (long) (strategicJson.optDouble("request_sleep", 5.0) * 1000);
        } else {
            DGAdLog.INSTANCE.e(TAG, "request_sleep is not found!");
        }

        JSONArray groupIndexs = getIndexs(strategicJson, adIds);

        // delete invalid sub id
        if (null != groupIndexs && placement.isSubs()) {
            // Walking backwards means remove(i) shifts only entries that have already been
            // checked. The array comes from strategicJson itself, so the removal also changes that
            // JSON.
            for (i = groupIndexs.length() - 1; i >= 0; i--) {
                int index = groupIndexs.optInt(i);
                // Each index is a position in placement.getPriorities(). An index outside that
                // array would throw here.
                DGAdPriority priority = placement.getPriorities()[index];
                if (!priority.isValid()) {
                    DGAdLog.INSTANCE.d(TAG, "remove index=" + index + ",platform=" + priority.getPlatformId());
                    groupIndexs.remove(i);
                }
            }
        }

        if (null != groupIndexs && 0 < groupIndexs.length()) {
            // mGoupIndexs keeps every remaining index, including indexes whose platform is
            // filtered out below. For example, indexes [0,1] where platform 1 is unsupported give
            // mGoupIndexs [0,1] and mPlatforms with one id.
            strategy.mGoupIndexs = new int[groupIndexs.length()];
            List<String> platforms = new ArrayList<>();
            for (i = 0; i < groupIndexs.length(); i++) {
                int index = strategy.mGoupIndexs[i] = groupIndexs.optInt(i);
                String platform = placement.getPriorities()[index].getPlatformId();
                // 过滤配置文件中sdk不支持的广告平台
                if (DGAdFactory.isAdSupported(DGAdConfig.getAdPlatform(platform), placement.getAdType())) {
                    platforms.add(platform);
                } else {
                    DGAdLog.INSTANCE.e(TAG, "ad not supported:" + platform + ", type = " + placement.getAdType());
                }
            }
            strategy.mPlatforms = platforms.toArray(new String[platforms.size()]);
        } else {
            // When there are no indexes, mGoupIndexs and mPlatforms both stay null.
            DGAdLog.INSTANCE.e(TAG, "ad_ids for " + adIds + " is not found!");
        }
        return strategy;
    }

    public long getSaturation() {
        return mSaturation;
    }

    public void setSaturation(long saturation) {
        this.mSaturation = saturation;
    }

    public long getStartInterval() {
        return mStartInterval;
    }

    public long getRequestInterval() {
        return mRequestInterval;
    }

    public long getRoundInterval() {
        return mRoundInterval;
    }

    public long getDelayMultiple() {
        return mDelayMultiple;
    }

    public long getFrozenReqNums() {
        return mFrozenReqNums;
    }

    public long getFrozenMs() {
        return mFrozenMs;
    }

    public DGAdGrade getGrade() {
        return mGrade;
    }

    public int[] getGoupIndexs() {
        return mGoupIndexs;
    }

    public String[] getPlatforms() {
        return mPlatforms;
    }
}
