// Stand-in for Facebook BiddingKit (com.facebook.biddingkit): a bidder whose bids carry win and loss notices.
package com.facebook.biddingkit.bidders;

public interface BidderWithNotifier {
    void retrieveBidWithNotificationCompleted(BidResponseCallback callback);
}
