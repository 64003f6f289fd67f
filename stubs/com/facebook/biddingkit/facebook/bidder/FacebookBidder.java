// Stand-in for Facebook BiddingKit (com.facebook.biddingkit): the Audience Network bidder. With no auction
// server here, the price it bids for a placement is the run's setting "biddingkit.bid.<placementId>" (a
// system property, in cents as the kit reports prices); without one the placement gets no bid. The payload
// names the placement, and win and loss notices are logged under the tag "BiddingKit".
package com.facebook.biddingkit.facebook.bidder;

import android.util.Log;

import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

import java.util.UUID;

public class FacebookBidder implements BidderWithNotifier {
    private final Builder mBuilder;

    private FacebookBidder(Builder builder) {
        mBuilder = builder;
    }

    @Override
    public void retrieveBidWithNotificationCompleted(BidResponseCallback callback) {
        String price = System.getProperty("biddingkit.bid." + mBuilder.mPlacementId);
        if (mBuilder.mToken == null || mBuilder.mToken.isEmpty()) {
            callback.handleBidResponseFailure("No bidder token");
        } else if (price == null) {
            callback.handleBidResponseFailure("No bid for " + mBuilder.mPlacementId);
        } else {
            callback.handleBidResponse(new Bid(mBuilder.mPlacementId, Double.parseDouble(price)));
        }
    }

    public static class Builder {
        private final String mAppId;
        private final String mPlacementId;
        private final FacebookAdBidFormat mFormat;
        private final String mToken;
        private boolean mTestMode = false;

        public Builder(String appId, String placementId, FacebookAdBidFormat format, String token) {
            mAppId = appId;
            mPlacementId = placementId;
            mFormat = format;
            mToken = token;
        }

        public Builder setTestMode(boolean testMode) {
            // Only logged when the bidder is built, so test mode never changes the bid; the kit
            // asks its auction for test bids instead.
            mTestMode = testMode;
            return this;
        }

        public BidderWithNotifier buildWithNotifier() {
            Log.i("BiddingKit", "bidder " + mAppId + " " + mPlacementId + " " + mFormat + (mTestMode ? " test" : ""));
            return new FacebookBidder(this);
        }
    }

    private static class Bid implements BidWithNotification {
        private final String mPlacementId;
        private final double mPrice;
        private final String mPayload;

        Bid(String placementId, double price) {
            mPlacementId = placementId;
            mPrice = price;
            mPayload = placementId + ":" + UUID.randomUUID();
        }

        @Override
        public double getPrice() {
            return mPrice;
        }

        @Override
        public String getBidderName() {
            return "FACEBOOK_BIDDER";
        }

        @Override
        public String getPayload() {
            return mPayload;
        }

        @Override
        public String getCurrency() {
            return "USD";
        }

        @Override
        public String getPlacementId() {
            return mPlacementId;
        }

        @Override
        public void notifyWin() {
            Log.i("BiddingKit", "notifyWin " + mPlacementId + " " + mPrice);
        }

        @Override
        public void notifyLoss() {
            Log.i("BiddingKit", "notifyLoss " + mPlacementId + " " + mPrice);
        }
    }
}
