/*
 * Holds the parsed configuration of one ad placement. This covers platform entries with their SDK
 * placement ids, per-country priorities carrying eCPMs, the strategies that survive filtering, an
 * optional bid config and three floor prices. build fills fields in a fixed order:
 * DGAdStrategy.build and DGAdBidConfig.build receive the object while it is only partly filled,
 * and the floors are derived from mStrategies and mPriorities after both are set. Afterwards,
 * lookups map between platform ids and SDK ids and return priority and price data. getGrade
 * classifies a price against the floors, limited to the grades enabled in mGroupGrades.
 */
package com.melteno.strategy.inhouse;

import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.bidding.DGAdBidConfig;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.internal.DGAdOption;
import com.melteno.strategy.inhouse.internal.DGAdPriority;
import com.melteno.strategy.inhouse.internal.DGAdStrategy;
import com.melteno.strategy.inhouse.util.DGAdConfig;
import com.melteno.strategy.inhouse.util.DGAdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DGAdPlacementData {
    private boolean mIsSubs;

    private DGAdType mAdType;
    private DGAdOption mOption;
    private JSONObject mPlatforms;
    private DGAdPriority[] mPriorities;
    private DGAdStrategy[] mStrategies;
    private DGAdBidConfig mBidConfig;
    /**
     * Maps platformId to SDK placement id; only platforms whose config holds their placement key
     * are present, and contains() tests these keys.
     */
    private Map<String, String> mToSdkId = new HashMap<>();
    /**
     * Built lazily on the first getPrice call from mPriorities.
     */
    private Map<String, Double> mPrices;

    private double mHighFloorPrice = 0;
    private double mMiddleFloorPrice = 0;
    private double mLowFloorPrice = 0;
    /**
     * Starts as every grade and is overwritten by build from the bid option.
     */
    private long mGroupGrades = DGAdGrade.Companion.getAllValue();

    /**
     * For each key whose value is a JSON object, the method looks up that platform's placement-key
     * name and copies the field into toSdkId. Non-object values are skipped silently; entries
     * lacking the field are logged and left out. A null platforms object throws on keys(), so
     * build needs a platforms entry.
     */
    public static void collectSdkId(JSONObject platforms, Map<String, String> toSdkId) {
        Iterator<String> it = platforms.keys();
        while (it.hasNext()) {
            String platformId = it.next();
            JSONObject pConfig = platforms.optJSONObject(platformId);
            if (pConfig == null) {
                continue;
            }
            String kSdkPlacementId = DGAdConfig.getSdkPlacmentKey(DGAdConfig.getAdPlatform(platformId));
            if (pConfig.has(kSdkPlacementId)) {
                toSdkId.put(platformId, pConfig.optString(kSdkPlacementId));
            } else {
                DGAdLog.INSTANCE.e("DGAdPlacementData", "platformId=" + platformId + ", kSdkPlacementId=" + kSdkPlacementId);
            }
        }
    }

    public static DGAdPlacementData build(JSONObject config, DGAdType type,boolean isSubs) {
        DGAdPlacementData data = new DGAdPlacementData();
        data.mIsSubs = isSubs;
        data.mAdType = type;
        data.mPlatforms = config.optJSONObject("platforms");
        collectSdkId(data.mPlatforms, data.mToSdkId);

        JSONObject optionConfig = config.optJSONObject("options");
        if (optionConfig != null) {
            data.mOption = DGAdOption.build(optionConfig,isSubs);
        }

        // The lowercased country code selects the priorities, the strategy indexes and the bid
        // config.
        String countryCode = DataTransferStation.getSettings().getCountryCode().toLowerCase();
        JSONArray country = DGAdConfig.getCountryPlatforms(config, countryCode);
        // Strategies refer to entries of this array by position, so getPrices indexes it directly.
        data.mPriorities = DGAdConfig.toPriorities(country);

        JSONArray jAry = config.optJSONArray("strategies");
        ArrayList<DGAdStrategy> strategyTemps = new ArrayList<>();
        // A missing strategies array leaves jAry null, and this loop throws.
        for (int i = 0; i < jAry.length(); i++) {
            JSONObject strategyConfig = jAry.optJSONObject(i);
            JSONArray indexs = DGAdStrategy.getIndexs(strategyConfig, countryCode);
            // A strategy with no indexes for this country is skipped before it is built. One whose
            // built group indexes turn out empty is dropped with a debug log.
            if (indexs == null || indexs.length() <= 0) {
                continue;
            }

            DGAdStrategy strategy = DGAdStrategy.build(strategyConfig, countryCode, data);
            if (strategy.getGoupIndexs() == null || strategy.getGoupIndexs().length <= 0) {
                DGAdLog.INSTANCE.d("DGAdPlacementData", data.getAdType() + " 丢弃缓存组:" + strategy.getGrade());
                continue;
            }
            strategyTemps.add(strategy);
        }

        data.mStrategies = strategyTemps.toArray(new DGAdStrategy[strategyTemps.size()]);

        // Without a bids entry, mBidConfig stays null and hasBidding returns false.
        if (config.has("bids")) {
            data.mBidConfig = DGAdBidConfig.build(config.optJSONObject("bids"), countryCode, data);
        }

        // Prices come back sorted high to low. For example, Middle eCPMs {3.0, 1.5, 2.0} become
        // [3.0, 2.0, 1.5], so h = 3.0 and m = 1.5; Low [0.8, 0.5] gives l = 0.5. With a single
        // Middle price, h and m are equal. A grade with no strategy yields 0.
        Double[] pc = data.getPrices(DGAdGrade.Middle);
        Double[] pe = data.getPrices(DGAdGrade.Low);
        double h = pc.length >= 1 ? (pc.length > 1 ? pc[0] : pc[0]) : 0;
        double m = pc.length >= 1 ? (pc.length > 1 ?  pc[pc.length - 1] : pc[0]) : 0;
        double l = pe.length > 0 ? pe[pe.length - 1] : 0;
        // An options entry is required: without it mOption stays null and these calls throw.
        // Continuing the example, highPercent 1.2 and lowPercent 0.5 give floors of 3.6, 1.5 and
        // 0.25.
        double hp = data.getOption().getBidOption().getHighPercent();
        double lp = data.getOption().getBidOption().getLowPercent();
        data.mHighFloorPrice = h * hp;
        data.mMiddleFloorPrice = m;
        data.mLowFloorPrice = l * lp;
        data.mGroupGrades = data.getOption().getBidOption().getGroupGrades();
        return data;
    }

    public boolean contains(String platformId) {
        return mToSdkId.containsKey(platformId);
    }

    /**
     * 竞价价格
     */
    public double getPrice(String platformId) {
        // If two priorities share a platformId, the later one's eCPM overwrites the earlier in the
        // map.
        if (mPrices == null) {
            mPrices = new HashMap<>();
            for (DGAdPriority p : mPriorities) {
                mPrices.put(p.getPlatformId(), p.getEcpm());
            }
        }
        if (mPrices.containsKey(platformId)) {
            return mPrices.get(platformId);
        }
        // For an unknown platform the assertion is triggered; if it returns, the price is 0.
        DGAdAssert.checkState(false);
        return 0;
    }

    /**
     * 同階中 所有ecmp
     */
    public Double[] getPrices(DGAdGrade grade){
        // Only the first strategy with the requested grade contributes; the break stops the search
        // after it.
        List<Double> priceList=new ArrayList<>();
        for (DGAdStrategy s:mStrategies){
            if (s.getGrade()!=grade){
                continue;
            }
            int[] indexs=s.getGoupIndexs();
            for (int i=0;i<indexs.length;i++){
                int index=indexs[i];
                priceList.add(mPriorities[index].getEcpm());
            }
            break;
        }
        if(priceList.size()>0){
             Collections.sort(priceList, new Comparator<Double>() {
                 @Override
                 public int compare(Double o1, Double o2) {
                     // Orders values descending: for 3.0 versus 2.0 it returns -1, so 3.0 comes
                     // first.
                     return o1.equals(o2)? 0 : (o1>o2? -1:1);
                 }
             });
        }
        return priceList.toArray(new Double[priceList.size()]);
    }
    public Map<String, Object> getPlatformInfo(String platformId) {
        if (mPlatforms.has(platformId)) {
            Map<String, Object> info = DGAdUtils.jsonToMap(mPlatforms.optJSONObject(platformId));
            // Banner and Hbanner get a 320x50 size and Bbanner gets 300x250; other ad types get no
            // size entries. Unknown platforms return null.
            if (DGAdType.Banner == mAdType || DGAdType.Hbanner == mAdType || DGAdType.Bbanner == mAdType) {
                if(DGAdType.Bbanner != mAdType) {
                    info.put("adWidth", 320);
                    info.put("adHeight", 50);
                }else{
                    info.put("adWidth", 300);
                    info.put("adHeight", 250);
                }
            }
            return info;
        }
        return null;
    }

    public String getSdkId(String platformId) {
        return mToSdkId.get(platformId);
    }

    /**
     * This is a linear reverse lookup. If two platforms share an SDK id, HashMap iteration order
     * decides which is returned. A null sdkPlacementId throws.
     */
    public String getPlatformId(String sdkPlacementId) {
        Set<String> platformIds = mToSdkId.keySet();
        for (String platformId : platformIds) {
            String sdkId = mToSdkId.get(platformId);
            if (sdkPlacementId.equals(sdkId)) {
                return platformId;
            }
        }
        return null;
    }

    /**
     * Returns the first priority whose platformId matches, or null if none does.
     */
    public DGAdPriority getPriority(String platformId) {
        for (int i = 0; i < mPriorities.length; i++) {
            DGAdPriority priority = mPriorities[i];
            if (priority.getPlatformId().equals(platformId)) {
                return priority;
            }
        }
        return null;
    }

    public boolean isSubs() {
        return mIsSubs;
    }

    public boolean hasBidding() {
        // Requires both a bid config and at least one bidding platform.
        return mBidConfig != null && mBidConfig.getPlatforms().length > 0;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public DGAdOption getOption() {
        return mOption;
    }

    public JSONObject getPlatforms() {
        return mPlatforms;
    }

    public DGAdPriority[] getPriorities() {
        return mPriorities;
    }

    public DGAdStrategy[] getStrategies() {
        return mStrategies;
    }

    public DGAdBidConfig getBidConfig() {
        return mBidConfig;
    }

    /**
     * A null grade throws in the switch; any grade other than these three returns 0.
     */
    public double getFloorPrice(DGAdGrade grade) {
        switch (grade) {
            case High:
                return mHighFloorPrice;
            case Middle:
                return mMiddleFloorPrice;
            case Low:
                return mLowFloorPrice;
        }
        return 0;
    }

    /**
     * Grades are tested from High down, so a price meeting several floors gets the highest enabled
     * grade. With floors 3.6 / 1.5 / 0.25, a price of 2.0 gives Middle, or Low if Middle is
     * disabled; a price of 0.1 gives null.
     */
    public DGAdGrade getGrade(double price) {
        if (price >= mHighFloorPrice && DGAdGrade.High.isHit(mGroupGrades)) {
            return DGAdGrade.High;
        } else if (price >= mMiddleFloorPrice && DGAdGrade.Middle.isHit(mGroupGrades)) {
            return DGAdGrade.Middle;
        } else if (price >= mLowFloorPrice && DGAdGrade.Low.isHit(mGroupGrades)) {
            return DGAdGrade.Low;
        } else {
            return null;
        }
    }
}
