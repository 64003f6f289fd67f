/*
 * Serves as the domain-level startup entry: it logs a fixed SDK version string, then initializes
 * the growth submodules one after another.
 */
package com.melteno.engage.growth.domain

import com.melteno.common.DGLog
import com.melteno.engage.growth.antifraud.GrowthAntiFraud
import com.melteno.engage.growth.app.GrowthApp
import com.melteno.engage.growth.core.GrowthCore
import com.melteno.engage.growth.iaa.GrowthIAA
import com.melteno.engage.growth.legacy.GrowthLegacy

/**
 * Growth SDK 域级入口
 * 依次初始化各子模块。
 */
object Growth {

    /** 域级日志标签 */
    const val TAG = "GrowthSdk"

    /** 按版本号初始化增长域运行时。 */
    fun init(versionName: String, versionCode: Int) {
        DGLog.i(TAG, "GrowthSdk version: 2.4.1")
        // Only the core module receives the app's version name and code.
        GrowthCore.init(versionName, versionCode)
        GrowthApp.init()
        GrowthIAA.init()
        GrowthLegacy.init()
        GrowthAntiFraud.init()
    }
}
