/*
 * Holds a process-wide log switch, off until setLogEnabled is called.
 */
package com.melteno.common.model.config

/**
 * ToolKit settings shared by its classes; set from [ToolKitConfig] when ToolKit starts.
 */
object Setting {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var logEnabled: Boolean = false

    @JvmStatic
    fun isLogEnabled(): Boolean = logEnabled

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        logEnabled = enabled
    }
}
