/*
 * Lets code hand over an action with no arguments, run through call().
 */
package com.melteno.common.callback;

/** A callback without arguments. */
public interface Callback0 {
    void call();
}
