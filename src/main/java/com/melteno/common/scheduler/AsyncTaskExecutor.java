/*
 * Subclasses supply doInBackground, and execute hands it the parameters on a shared pool thread
 * and returns at once.
 */
package com.melteno.common.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work with parameters that {@link #execute} runs on a pooled background thread.
 */
public abstract class AsyncTaskExecutor<P, R> {
    /**
     * One pool serves all subclasses. It grows as needed and reuses idle threads, and its daemon
     * threads don't keep the process alive.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncTaskExecutor");
        thread.setDaemon(true);
        return thread;
    });

    protected abstract R doInBackground(P... params);

    @SafeVarargs
    public final void execute(P... params) {
        POOL.execute(() -> doInBackground(params));
    }
}
