/*
 * Receives error reports: thrown exceptions, breadcrumb log lines, and key-value details set one
 * at a time or as a map.
 */
package com.melteno.common.handler;

import java.util.Map;

/** Receives the exceptions, breadcrumbs and custom keys that {@code AppContext} reports. */
public interface ExceptionHandler {
    void onException(Throwable e);

    void log(String tag);

    void setExceptionCustomKey(String key, String value);

    void setExceptionCustomKeys(Map<String, String> map);
}
