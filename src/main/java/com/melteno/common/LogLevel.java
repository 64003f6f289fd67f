/*
 * One level only, so logging is either on or off.
 */
package com.melteno.common;

/** Log levels that {@link Log} can switch on. */
public enum LogLevel {
    DEBUG
}
