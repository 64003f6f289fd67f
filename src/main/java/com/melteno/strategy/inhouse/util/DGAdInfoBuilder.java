/*
 * Builds the DGAdInfo records that describe an ad impression, from an in-house DGAdAdapter, from
 * an AppLovin MaxAd, or from just a transaction id, unit id and ad type. The first two keep eCPM
 * and revenue consistent by deriving one from the other, and each stores a revenueSource string in
 * the response extras bundle. For MAX ads, type, platform and grade come from Supports.
 */
package com.melteno.strategy.inhouse.util;

import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdMedian;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdRevenueSource;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdUtil;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;

public class DGAdInfoBuilder {

      /**
       * The adapter price is read as eCPM, so revenue per impression is a thousandth of it: a
       * price of 2.5 gives revenue 0.0025. Currency is fixed to USD and the median is InHouse.
       */
      public static DGAdInfo build(DGAdAdapter adapter) {
            DGAdInfo adInfo = new DGAdInfo();
            adInfo.setToken("");
            adInfo.setTransactionId(adapter.getTransactionId());
            adInfo.setAdType(adapter.getAdType());
            adInfo.setPlatform(adapter.getPlatform());
            adInfo.setNetworkName(adapter.getPlatform().getName());
            adInfo.setUnitId(adapter.getPlatformId());
            adInfo.setNetworkUnitId(adapter.getNetworkUnitId());
            adInfo.setEcpm(adapter.getPrice());
            adInfo.setRevenue(adapter.getPrice() * 1e-3);
            adInfo.setCurrency("USD");
            adInfo.setAdGrade(adapter.getGrade());
            adInfo.setSubs(adapter.isSubs());
            adInfo.setAdMedian(DGAdMedian.InHouse);
            adInfo.setCacheTime(System.currentTimeMillis());
            adInfo.setCreativeId(adapter.getCreativeId());
            // The response id reuses the creative id, as the MAX overload also does.
            adInfo.setResponseId(adapter.getCreativeId());

            Bundle extras = new Bundle();
            // In-house ads always record Self as the revenue source; the MAX overload takes the
            // value from its caller.
            extras.putString("revenueSource", DGAdRevenueSource.Self.name());
            adInfo.setResponseExtras(extras);
            return adInfo;
      }

      /**
       * A positive price from the caller overrides what MAX reports: it is read as eCPM, and its
       * currency replaces the USD default set below.
       */
      public static DGAdInfo build(MaxAd maxAd, String token, String transactionId, double price, String currency, String revenueSource) {
            DGAdInfo adInfo = new DGAdInfo();
            adInfo.setToken(token);
            adInfo.setTransactionId(transactionId);
            adInfo.setAdType(Supports.getAdType(maxAd));
            adInfo.setPlatform(Supports.getAdPlatform(maxAd));
            adInfo.setNetworkName(maxAd.getNetworkName());
            adInfo.setUnitId(maxAd.getAdUnitId());
            adInfo.setNetworkUnitId(maxAd.getNetworkPlacement());
            adInfo.setCurrency("USD");
            adInfo.setAdGrade(Supports.getGrade(maxAd));
            adInfo.setAdMedian(DGAdMedian.Max);

            adInfo.setAdDspId(maxAd.getDspId());
            adInfo.setAdDspName(maxAd.getDspName());
            adInfo.setAdReviewCreativeId(maxAd.getAdReviewCreativeId());
            MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
            // The waterfall can be null, and then the test name is left unset.
            if (waterfallInfo != null) adInfo.setAdWaterfallTestName(waterfallInfo.getTestName());

            adInfo.setCreativeId(maxAd.getCreativeId());

            Bundle extras = new Bundle();
            extras.putString("revenueSource", revenueSource);
            adInfo.setResponseExtras(extras);

            // Fallback example: a price of 0 and a MaxAd revenue of 0.0012 give revenue 0.0012 and
            // eCPM 1.2, and the currency stays USD.
            if (price > 0) {
                  adInfo.setCurrency(currency);
                  adInfo.setEcpm(price);
                  adInfo.setRevenue(price * 1e-3);
            } else {
                  adInfo.setRevenue(maxAd.getRevenue());
                  adInfo.setEcpm(maxAd.getRevenue() * 1000);
            }
            adInfo.setResponseId(maxAd.getCreativeId());
            // Depends on the platform set above: false for platforms DGAdUtil.isGoogle accepts and
            // for Facebook, true for any other platform.
            adInfo.setSubs(!DGAdUtil.isGoogle(adInfo.getPlatform()) && adInfo.getPlatform() != DGAdPlatform.Facebook);
            return adInfo;
      }

      /**
       * Only type, unit id and transaction id are set. Every other field stays as a new DGAdInfo
       * has it.
       */
      static public DGAdInfo build(String transactionId, String unitId, DGAdType adType) {
            DGAdInfo adInfo = new DGAdInfo();
            adInfo.setAdType(adType);
            adInfo.setUnitId(unitId);
            adInfo.setTransactionId(transactionId);
            return adInfo;
      }
}
