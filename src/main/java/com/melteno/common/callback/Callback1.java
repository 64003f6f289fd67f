/*
 * An action that receives one value; callers in this code may pass null as that value.
 */
package com.melteno.common.callback;

/** A callback with one argument. */
public interface Callback1<T> {
    void call(T t);
}
