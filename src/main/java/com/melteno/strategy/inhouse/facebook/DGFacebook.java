/*
 * Static helpers that connect the ad configuration to the Facebook bidding kit. isValid checks the
 * extras map for the app id and placement id, and also for an adHeight entry on the three banner
 * types. getBidFormat turns an ad type and height into a bidding format, or null when none fits.
 * init starts the bidding kit, and toBid converts a finished bid response into a DGAdBid with a
 * scaled price. FacebookEvent calls them in that order while it loads a bid.
 */
package com.melteno.strategy.inhouse.facebook;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.adapter.AdSupports;
import com.melteno.strategy.inhouse.bidding.DGAdBid;
import com.facebook.ads.AdSize;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

import java.util.Map;
import java.util.Random;

public class DGFacebook {
    /**
     * Extras keys read here and by FacebookEvent.loadBid; both values are cast to String, so they
     * must hold strings.
     */
    public static final String APP_ID_KEY = "platform_app_id";
    public static final String PLACEMENT_ID_KEY = "platform_placement_id";

    /**
     * Returns false when a required key is missing. With the debugger enabled it also needs both
     * values to be non-null and the placement id to contain the app id as a substring: app id
     * "123" with placement "123_456" passes, app id "999" does not.
     */
    public static boolean isValid(DGAdType type, Map<String, Object> extras) {
        if (DataTransferStation.getSettings().isDebuggerEnabled()) {
            String appId = (String) extras.get(APP_ID_KEY);
            String placementId = (String) extras.get(PLACEMENT_ID_KEY);
            if (placementId == null || appId == null || !placementId.contains(appId)) {
                DGAdLog.INSTANCE.e("DGFacebook", "facebook appid is not pair with placementid!");
                return false;
            }
        }
        if (DGAdType.Banner == type || DGAdType.Hbanner == type || DGAdType.Bbanner == type) {
            return extras.containsKey(APP_ID_KEY) && extras.containsKey(PLACEMENT_ID_KEY) && extras.containsKey("adHeight");
        }
        return extras.containsKey(APP_ID_KEY) && extras.containsKey(PLACEMENT_ID_KEY);
    }

    /**
     * The height matters only for banner types, and callers pass 0 for the others. Any type
     * outside the banner, interstitial, rewarded-video and native cases yields null.
     */
    public static FacebookAdBidFormat getBidFormat(DGAdType type, int adHeight) {
        if (DGAdType.Banner == type || DGAdType.Hbanner == type || DGAdType.Bbanner == type) {
            return getBannerBidFormat(adHeight);
        }
        if (DGAdType.Interstitial == type) {
            return FacebookAdBidFormat.INTERSTITIAL;
        }
        if (DGAdType.RewardedVideo == type) {
            return FacebookAdBidFormat.REWARDED_VIDEO;
        } else if (DGAdType.Native == type) {
            return FacebookAdBidFormat.NATIVE;
        }
        return null;
    }

    /**
     * Picks the smallest listed size whose height is at least adHeight, so a height between the
     * 50-height and 90-height sizes maps to BANNER_HEIGHT_90. Anything taller than the rectangle
     * size returns null, which loadBid reports as a bid failure.
     */
    public static FacebookAdBidFormat getBannerBidFormat(int adHeight) {
        if (adHeight <= AdSize.BANNER_HEIGHT_50.getHeight()) {
            return FacebookAdBidFormat.BANNER_HEIGHT_50;
        } else if (adHeight <= AdSize.BANNER_HEIGHT_90.getHeight()) {
            return FacebookAdBidFormat.BANNER_HEIGHT_90;
        } else if (adHeight <= AdSize.RECTANGLE_HEIGHT_250.getHeight()) {
            return FacebookAdBidFormat.BANNER_HEIGHT_250;
        } else {
            return null;
        }
    }

    public static void init(Context context) {
        // Uses the application context, which lives as long as the process, instead of the context
        // passed in.
        BiddingKit.init(context.getApplicationContext());
        if (DataTransferStation.getSettings().isDebuggerEnabled()) {
            BiddingKit.setDebugBuild(true);
        }

        AdSupports.checkFacebookInit(context);
    }

    public static DGAdBid toBid(BidWithNotification bidResponse) {
        if (bidResponse != null) {
            final DGAdBid.Builder builder = new DGAdBid.Builder();
            if (DataTransferStation.INSTANCE.isTestAdEnabled()) {
                Random random = new Random();
                // In test-ad mode the price is randomised. nextFloat is in [0, 1), so a raw price
                // of 200 becomes 2.0 times a factor below 0.5, ending up somewhere in [0, 1.0).
                builder.setPrice(bidResponse.getPrice() * 0.01 * random.nextFloat() * 0.5);
            } else {
                // In normal mode the raw price is scaled by 0.01, so 250 becomes 2.5.
                builder.setPrice(bidResponse.getPrice() * 0.01);
            }
            builder.setBidderName(bidResponse.getBidderName());
            builder.setPayload(bidResponse.getPayload());
            builder.setCurrency(bidResponse.getCurrency());
            builder.setPlacementId(bidResponse.getPlacementId());
            return builder.build();
        } else {
            // A null response gives a null bid, which is also what getBid returns before any bid
            // arrives.
            return null;
        }
    }
}
