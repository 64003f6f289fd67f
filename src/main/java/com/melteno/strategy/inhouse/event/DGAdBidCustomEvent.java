/*
 * Standard bidding event. A subclass fetches a bid for an ad type and answers through a Listener
 * with either a DGAdBid or an error message. Win, loss and invalidate calls report the bid's
 * outcome or tear it down.
 */
package com.melteno.strategy.inhouse.event;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdType;
import com.melteno.strategy.inhouse.bidding.DGAdBid;

import java.util.Map;

/**
 * DGAdBidCustomEvent-标准化竞价事件
 */
public abstract class DGAdBidCustomEvent {
    // 竞价: 获取bid的运行环境
    abstract public void loadBid(final Context context,
                          final DGAdType type,
                          final Listener bidBiddingListener,
                          final Map<String, Object> info);

    // 竞价状态回调
    abstract public void onInvalidate();
    /**
     * Unlike the ad events, these outcome calls take no result object.
     */
    abstract public void notifyWin();
    abstract public void notifyLoss();

    /**
     * Exactly one of these methods is expected per loadBid, carrying either the bid or a failure
     * message.
     */
    public interface Listener {
        void handleBidResponse(DGAdBid bid);
        void handleBidResponseFailure(String errorMsg);
    }

    abstract public DGAdBid getBid();       // 返回一个bid对象，标记本event参与bidding

    // 竞价事件监听
    private Listener mAdListener = null;
    public Listener getAdListener() {
        return mAdListener;
    }
    public void setAdListener(Listener l) {
        mAdListener = l;
    }
}
