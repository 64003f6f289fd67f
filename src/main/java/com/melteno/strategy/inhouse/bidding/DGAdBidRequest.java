/*
 * Wraps a bid adapter together with a listener, a request id and two timeouts so the bid manager
 * can queue it and run it as an ad request. Loading is delegated to the adapter, and invalidate
 * releases the adapter and drops the id and listener.
 */
package com.melteno.strategy.inhouse.bidding;

import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.listener.IAdRequest;

public class DGAdBidRequest implements IAdRequest {

    /**
     * Callbacks fired by the manager; each one receives the request so one listener can serve
     * several requests.
     */
    public interface Listener {
        void onBidRequestLoaded(DGAdBidRequest request);
        void onBidRequestFailed(DGAdBidRequest request, String message);
        void onBidRequestTimeout(DGAdBidRequest request);
        void onBidRequestDiscard(DGAdBidRequest request);
    }

    private DGAdBidAdapter mAdapter;
    private Listener mListener;
    private String mRequestId;
    private long mTimeout;  // 0 毫秒表示不超时
    /**
     * Measured from when the bid is sent; after the normal timeout fires, the manager waits only
     * for the remainder, e.g. timeout 3000 and discard 5000 leave 2000 ms more.
     */
    private long mDiscardTimeout;

    /**
     * The request id stays null until setRequestId is called.
     */
    public static DGAdBidRequest build(DGAdBidAdapter adapter, Listener listener, long timeout, long discardtimeout) {
        DGAdBidRequest rtn = new DGAdBidRequest();
        rtn.mAdapter = adapter;
        rtn.mListener = listener;
        rtn.mTimeout = timeout;
        rtn.mDiscardTimeout = discardtimeout;
        DGAdLog.INSTANCE.d("DGAdBidRequest", "Discard超时遗弃时间:" + rtn.mDiscardTimeout);
        return rtn;
    }

    public void loadBid() {
        // Needs the adapter still attached, since invalidate sets it to null.
        mAdapter.loadBid();
    }

    @Override
    public void loadAd() {
        this.loadBid();
    }

    @Override
    public void invalidate() {
        // The null check lets invalidate run more than once without touching a released adapter.
        if (mAdapter != null) {
            mAdapter.invalidate();
            mAdapter = null;
        }
        mRequestId = null;
        mListener = null;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        this.mTimeout = timeout;
    }

    public long getDiscardTimeout() {
        return mDiscardTimeout;
    }

    public DGAdBidAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(DGAdBidAdapter adapter) {
        this.mAdapter = adapter;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        this.mRequestId = requestId;
    }

    public Listener getListener() {
        return mListener;
    }

 }
