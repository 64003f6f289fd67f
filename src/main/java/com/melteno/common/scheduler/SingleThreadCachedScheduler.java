/*
 * Gives ThreadScheduler a single worker thread, so submitted tasks and delayed tasks never run at
 * the same time.
 */
package com.melteno.common.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs work in order on one named background thread. The thread ends after a minute without work
 * and is started again by the next task.
 */
public class SingleThreadCachedScheduler implements ThreadScheduler {
    private final ScheduledThreadPoolExecutor executor;

    public SingleThreadCachedScheduler(String name) {
        executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
        // The keep-alive must be set before allowCoreThreadTimeOut, because that call throws
        // IllegalArgumentException while the keep-alive is zero.
        executor.setKeepAliveTime(60, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void submit(Runnable runnable) {
        // execute works as a zero-delay schedule, so a ready task waits behind earlier ready
        // tasks.
        executor.execute(runnable);
    }

    @Override
    public void schedule(Runnable runnable, long delayMillis) {
        executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
