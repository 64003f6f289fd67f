/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task: the result of an operation
 * of the Firebase stand-ins, which finish at once. Only the members that the project calls.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult mResult;

    Task(TResult result) {
        mResult = result;
    }

    public boolean isSuccessful() {
        // Always true here; a real Task can fail or still be running.
        return true;
    }

    public TResult getResult() {
        return mResult;
    }

    /**
     * The task is complete already; as in Play services, the listener is posted to the main thread.
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
