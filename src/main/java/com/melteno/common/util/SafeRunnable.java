/*
 * Wraps a task so its exceptions go to AppContext.recordException instead of ending the thread
 * that runs it.
 */
package com.melteno.common.util;

import com.melteno.common.AppContext;

/**
 * Runs the wrapped task and records any exception it throws instead of letting it reach the thread.
 */
public class SafeRunnable implements Runnable {
    private final Runnable runnable;

    public SafeRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Exception e) {
            AppContext.recordException(e);
        }
    }
}
