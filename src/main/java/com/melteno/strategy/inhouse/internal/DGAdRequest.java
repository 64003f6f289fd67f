/*
 * Wraps one ad adapter as a schedulable load request that carries an id, a listener and two
 * timeouts. DGAdRequestMgr queues it, asks the listener through onRequestWillSent whether to send
 * it, then calls loadAd and reports load, failure, timeout or discard back through the same
 * listener. invalidate releases the adapter and listener, so a request is not used again after it.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.strategy.inhouse.listener.IAdRequest;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

public class DGAdRequest implements IAdRequest {
    public enum Code {
        Send,
        Skip,
        Discard
    }
    public interface Listener {
        /**
         * Send removes the request from the queue and loads it, Skip leaves it queued for a later
         * tick, and Discard removes and invalidates it.
         */
        Code onRequestWillSent(DGAdRequest req);
        void onRequestLoaded(DGAdRequest req);
        void onRequestFailedToLoad(DGAdRequest req, DGAdErrorCode errorCode);
        void onRequestTimeout(DGAdRequest req);
        void onRequestDiscard(DGAdRequest req);
    }

    private DGAdAdapter mAdapter;
    private long mTimeout;
    private long mDiscardTimeout;
    private String mRequestId;
    private Listener mListener;

    public static DGAdRequest build(DGAdAdapter adapter, Listener listener, long timeout, long discardTimeout) {
        DGAdRequest req = new DGAdRequest();
        req.mAdapter = adapter;
        req.mListener = listener;
        req.mTimeout = timeout;
        req.mDiscardTimeout = discardTimeout;
        return req;
    }

    @Override
    public void loadAd() {
        // The adapter is null after invalidate, so this may only run before it.
        mAdapter.loadAd();
    }

    @Override
    public void invalidate() {
        // The adapter is invalidated before the references are cleared; afterwards getAdapter and
        // getListener return null, and the manager checks for that.
        if (null != mAdapter) {
            mAdapter.invalidate();
        }
        mAdapter = null;
        mRequestId = null;
        mListener = null;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    public long getDiscardTimeout() {
        return mDiscardTimeout;
    }

    public void setDiscardTimeout(long t) {
        mDiscardTimeout = t;
    }

    public DGAdAdapter getAdapter() {
        return mAdapter;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String id) {
        mRequestId = id;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
