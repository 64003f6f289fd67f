/*
 * Runs a callback with a null argument after a set number of countDown calls, which may come from
 * any thread.
 */
package com.melteno.common.util;

import com.melteno.common.callback.Callback1;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs its callback once, on the call to {@link #countDown()} that brings the count to zero.
 */
public class DGCountDownTask {
    private final AtomicInteger count;
    private final Callback1<Object> callback;

    public DGCountDownTask(int count, Callback1<Object> callback) {
        this.count = new AtomicInteger(count);
        this.callback = callback;
    }

    public void countDown() {
        // decrementAndGet lets exactly one call reach 0. With a count of 2, the calls give 1, then
        // 0 (fires), then -1; a starting count of 0 never fires.
        if (count.decrementAndGet() == 0) {
            callback.call(null);
        }
    }
}
