/*
 * Reports app open to `Legacy`, passing the `UnitySta` first-open flag, then registers a
 * `GrowthLegacyInit1` listener with `UnitySta`.
 */
package com.melteno.engage.growth.legacy

import com.melteno.common.DGLog
import com.zenbevio.melteno.Legacy
import com.zenbevio.melteno.UnitySta

/**
 * 模块功能：legacy 兼容模块。
 * 依赖包：`com.zenbevio.melteno.Legacy`、`com.zenbevio.melteno.UnitySta`。
 * 维护说明：只触发 `Legacy.onAppOpen` 与 `UnitySta.addListener(GrowthLegacyInit1)`。
 */
object GrowthLegacy {

    /** 模块日志标签。 */
    const val TAG = "GrowthSdk-Legacy"

    /** 触发启动上报（带首开判定）并注册 UnitySta 监听。 */
    fun init() {
        DGLog.i(TAG, "$TAG version: 1.2.0")
        Legacy.onAppOpen(UnitySta.isFirstOpen())
        // Each call to `init` adds another new listener instance.
        UnitySta.addListener(GrowthLegacyInit1())
    }
}
