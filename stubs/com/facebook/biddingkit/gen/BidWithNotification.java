// Stand-in for Facebook BiddingKit (com.facebook.biddingkit): a bid, with the win and loss notices sent back.
package com.facebook.biddingkit.gen;

public interface BidWithNotification {
    /** Price in cents of the currency. */
    double getPrice();

    String getBidderName();

    String getPayload();

    String getCurrency();

    String getPlacementId();

    void notifyWin();

    void notifyLoss();
}
