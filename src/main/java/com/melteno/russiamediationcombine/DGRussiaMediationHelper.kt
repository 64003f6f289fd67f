/*
 * Hooks around Max setup; only the after-init path does work, logging the bundled versions through
 * init.
 */
package com.melteno.russiamediationcombine

object DGRussiaMediationHelper {
    /**
     * Max
     * 初始化前调用
     */
    fun beforeMaxInit() {}

    /**
     * Max
     * 初始化后调用
     */
    fun afterMaxInit() {
        init()
    }

    fun init() {
        GeneratedVersionLogs.logVersions()
    }
}
