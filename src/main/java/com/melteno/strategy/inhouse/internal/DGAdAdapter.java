/*
 * Holds the state of one ad that subclasses load, show and report bidding results for. That state
 * covers the network unit read from the platform config, the price taken from a bid or the floor
 * and multiplied by a discount, and a lazily built DGAdInfo and transaction id. Subclasses call
 * onAdapterDidLoad or onAdapterDidFailWithError, and the shared failure counters then decide when
 * a unit is frozen. Callers check getSdkFrozenMs before requesting a unit and mark units on screen
 * with setIsInUse.
 */
package com.melteno.strategy.inhouse.internal;

import android.os.SystemClock;

import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.bidding.DGAdBid;
import com.melteno.strategy.inhouse.bidding.DGAdBidResult;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;
import com.melteno.strategy.inhouse.util.DGAdInfoBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the in-house adapters: one ad of one network unit, with its price, grade and bid. The
 * statics are shared by every adapter of the process and keyed by network unit id: the units on
 * screen, and the units frozen after too many failed loads in a row.
 */
public abstract class DGAdAdapter {
    private static final String TAG = "DGAdAdapter";

    /**
     * Network unit ids currently on screen; an adapter without a unit id is never added.
     */
    private static final HashSet<String> sInUseIds = new HashSet<>();
    /**
     * Count of consecutive failed loads per unit id. A successful load or a freeze clears the
     * entry.
     */
    private static final HashMap<String, Long> sFailures = new HashMap<>();
    /**
     * Time on the elapsedRealtime clock until which each unit stays frozen. Expired entries are
     * removed only when getSdkFrozenMs reads them.
     */
    private static final HashMap<String, Long> sFrozenUntil = new HashMap<>();

    protected String mPlatformId;
    protected DGAdPlatform mPlatform;
    protected String mNetworkUnitId;
    protected boolean mLoaded;

    private Map<String, Object> mInfo;
    private DGAdType mAdType;
    private DGAdGrade mGrade;
    private boolean mIsSubs;
    private DGAdBid mBid;
    private double mFloorEcpm;
    /**
     * 1.0 leaves the price unchanged until setDiscount sets another value.
     */
    private double mDiscount = 1.0;
    /**
     * Freeze length and failure threshold read by onAdapterDidFailWithError. Both default to 0,
     * which means the unit is never frozen.
     */
    private long mFrozenMs;
    private long mFrozenReqNums;
    private String mTransactionId;
    private String mCreativeId;
    private DGAdInfo mAdInfo;
    /**
     * Once set it stays set; no method here clears it.
     */
    private boolean mInvalidated;

    /**
     * Leaves every field at its default; assign is one way to fill the adapter in later.
     */
    protected DGAdAdapter() {
    }

    public DGAdAdapter(String platformId, Map<String, Object> info, DGAdType type) {
        mPlatformId = platformId;
        mInfo = info;
        mAdType = type;
        // The unit id is read from info under this platform's placement key, and only when it is a
        // String. Otherwise it stays null, and failure counting and the in-use set skip a null
        // unit id.
        mPlatform = DGAdConfig.getAdPlatform(platformId);
        if (info != null && info.get(DGAdConfig.getSdkPlacmentKey(mPlatform)) instanceof String) {
            mNetworkUnitId = (String) info.get(DGAdConfig.getSdkPlacmentKey(mPlatform));
        }
    }

    public abstract void loadAd();

    public void showAd() {
    }

    public abstract void notifyWin(DGAdBidResult bidResult);

    public abstract void notifyLoss(DGAdBidResult bidResult);

    public abstract boolean isExpired();

    public boolean isInvalidated() {
        return mInvalidated;
    }

    public void invalidate() {
        mInvalidated = true;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public DGAdPlatform getPlatform() {
        return mPlatform;
    }

    public String getNetworkUnitId() {
        return mNetworkUnitId;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public Map<String, Object> getInfo() {
        return mInfo;
    }

    /**
     * Built once, after the load, so the token set on it and its transaction id stay with the ad.
     */
    public DGAdInfo getAdInfo() {
        // Built from this adapter's state at the first call. After that, price and currency
        // changes reach it only through setFloorEcpm and setFloorCurrency.
        if (mAdInfo == null) {
            mAdInfo = DGAdInfoBuilder.build(this);
        }
        return mAdInfo;
    }

    public String getTransactionId() {
        // Created on first use and kept, so every report of this ad carries the same id.
        if (mTransactionId == null) {
            mTransactionId = UUID.randomUUID().toString();
        }
        return mTransactionId;
    }

    public String getCreativeId() {
        return mCreativeId;
    }

    public void setCreativeId(String creativeId) {
        mCreativeId = creativeId;
    }

    /**
     * A custom event that takes no part in bidding hands null; the bid that won the load stays.
     */
    public void setBid(DGAdBid bid) {
        if (bid != null) {
            mBid = bid;
        }
    }

    /**
     * eCPM: the bid price when the ad was won by bidding, else the floor, times the subs discount.
     */
    public double getPrice() {
        // With no bid, a floor of 10.0 and a discount of 0.8 give 8.0. A bid's price replaces the
        // floor entirely.
        return (mBid != null ? mBid.getPrice() : mFloorEcpm) * mDiscount;
    }

    public void setFloorEcpm(double ecpm) {
        mFloorEcpm = ecpm;
        // Updates the built info in place with the new price and with revenue as price / 1000, so
        // 8.0 gives 0.008. Before getAdInfo runs, only the floor is stored.
        if (mAdInfo != null) {
            mAdInfo.setEcpm(getPrice());
            mAdInfo.setRevenue(getPrice() * 1e-3);
        }
    }

    public void setFloorCurrency(String currency) {
        // The currency is kept only on the built info, so a call made before getAdInfo has built
        // it is dropped.
        if (mAdInfo != null) {
            mAdInfo.setCurrency(currency);
        }
    }

    public void setDiscount(double discount) {
        // getPrice changes at once, but info that is already built keeps its old eCPM until
        // setFloorEcpm runs again.
        mDiscount = discount;
    }

    public DGAdGrade getGrade() {
        return mGrade;
    }

    public void setGrade(DGAdGrade grade) {
        mGrade = grade;
    }

    public boolean isSubs() {
        return mIsSubs;
    }

    public void setIsSubs(boolean subs) {
        mIsSubs = subs;
    }

    public void setFrozenMs(long ms) {
        mFrozenMs = ms;
    }

    public void setFrozenReqNums(long nums) {
        mFrozenReqNums = nums;
    }

    protected void onAdapterDidLoad(DGAdAdapter adapter) {
        // A success restarts the unit's count of failures in a row.
        sFailures.remove(adapter.getNetworkUnitId());
    }

    /**
     * After frozenReqNums failed loads in a row, the unit is not requested for frozenMs.
     */
    protected void onAdapterDidFailWithError(DGAdAdapter adapter, DGAdErrorCode errorCode) {
        String unitId = adapter.getNetworkUnitId();
        if (unitId == null) {
            return;
        }
        Long failures = sFailures.get(unitId);
        // With frozenReqNums 3 and frozenMs 60000, the first two failures store 1 and 2. The third
        // reaches 3, clears the count and freezes the unit for 60 s.
        long count = (failures != null ? failures : 0) + 1;
        // Threshold and freeze length come from the adapter passed in. A threshold of 0 or less
        // never freezes the unit, and the count keeps growing.
        if (adapter.mFrozenReqNums > 0 && count >= adapter.mFrozenReqNums) {
            sFailures.remove(unitId);
            sFrozenUntil.put(unitId, SystemClock.elapsedRealtime() + adapter.mFrozenMs);
            DGAdLog.INSTANCE.d(TAG, adapter.getPlatformId() + " " + errorCode + " x" + count + ", frozen " + adapter.mFrozenMs + "ms");
        } else {
            sFailures.put(unitId, count);
        }
    }

    /**
     * Takes on another adapter's ad, as the shared rewarded adapter does.
     */
    public void assign(DGAdAdapter adapter) {
        mPlatformId = adapter.mPlatformId;
        mPlatform = adapter.mPlatform;
        mNetworkUnitId = adapter.mNetworkUnitId;
        mLoaded = adapter.mLoaded;
        mInfo = adapter.mInfo;
        mAdType = adapter.mAdType;
        mGrade = adapter.mGrade;
        mIsSubs = adapter.mIsSubs;
        mBid = adapter.mBid;
        mFloorEcpm = adapter.mFloorEcpm;
        mDiscount = adapter.mDiscount;
        mFrozenMs = adapter.mFrozenMs;
        mFrozenReqNums = adapter.mFrozenReqNums;
        // Read through the getter, so a source without an id gets one now and both adapters then
        // share it. The invalidated flag is not copied.
        mTransactionId = adapter.getTransactionId();
        mCreativeId = adapter.mCreativeId;
        mAdInfo = adapter.mAdInfo;
    }

    public static boolean isIdInUse(String unitId) {
        return unitId != null && sInUseIds.contains(unitId);
    }

    public static boolean isInUse(DGAdAdapter adapter) {
        return isIdInUse(adapter.getNetworkUnitId());
    }

    /**
     * Keyed by unit id, so two adapters of the same unit share one flag, and clearing it for one
     * clears it for both.
     */
    public static void setIsInUse(DGAdAdapter adapter, boolean inUse) {
        if (adapter.getNetworkUnitId() == null) {
            return;
        }
        if (inUse) {
            sInUseIds.add(adapter.getNetworkUnitId());
        } else {
            sInUseIds.remove(adapter.getNetworkUnitId());
        }
    }

    /**
     * Milliseconds the unit stays frozen, 0 when it is not.
     */
    public static long getSdkFrozenMs(String unitId) {
        Long until = unitId != null ? sFrozenUntil.get(unitId) : null;
        if (until == null) {
            return 0;
        }
        // Frozen until 10000 with the clock at 4000 gives 6000 ms left. Once the time has passed,
        // the entry is dropped and 0 is returned.
        long left = until - SystemClock.elapsedRealtime();
        if (left <= 0) {
            sFrozenUntil.remove(unitId);
            return 0;
        }
        return left;
    }
}
