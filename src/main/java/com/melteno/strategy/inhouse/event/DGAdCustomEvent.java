/*
 * Base for every ad type's event. It declares the placement-id lookup and teardown, and gives
 * no-op defaults for expiry, bid outcomes and the bid.
 */
package com.melteno.strategy.inhouse.event;

import com.melteno.strategy.inhouse.bidding.DGAdBid;
import com.melteno.strategy.inhouse.bidding.DGAdBidResult;

import java.util.Map;

/**
 * DGAdCustomEvent-基础广告事件：定义广告类型需要用到的方法声明
 */
public abstract class DGAdCustomEvent {
    /**
     * Ads never expire unless a subclass overrides this.
     */
    public boolean isExpired() { return false; }

    public abstract String sdkPlacementId(Map<String, Object> info);

    // 销毁事件，内存、变量的销毁处理
    abstract public void onInvalidate();

    // 竞价状态回调
    public void notifyWin(DGAdBidResult result) {}
    public void notifyLoss(DGAdBidResult result) {}

    /**
     * Null means the event takes no part in bidding, and the adapter copies this value as its bid.
     */
    public DGAdBid getBid() {
        return null;
    }
}
