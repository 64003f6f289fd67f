/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Tasks: makes the finished tasks
 * that the Firebase stand-ins return.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
