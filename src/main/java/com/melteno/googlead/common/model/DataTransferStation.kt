/*
 * Keeps process-wide ad settings and flags in one mutable object; any code can replace them, and
 * later reads see the new values.
 */
package com.melteno.googlead.common.model

import android.graphics.Point
import org.json.JSONObject

object DataTransferStation {
    // 广告设置
    @JvmStatic
    var settings: DGAdSettings = DGAdSettings(false, false, "")

    // 广告上下文数据
    @JvmStatic
    var contextData: DGAdContext = DGAdContext()

    // 横幅广告尺寸
    var bannerSize: Point = Point(320, 50)

    // 日志是否可见
    var isLoggingEnabled: Boolean = true

    // 是否使用测试广告
    var isTestAdEnabled: Boolean = false

    // 是否使用测试地址
    var isUseTestUrl: Boolean = false

    // 是否只使用本地配置
    var isOnlyUseLocalConfig: Boolean = false

    /**
     * Created empty on first access, then shared and changed in place.
     */
    val debugSettings: JSONObject by lazy {
        JSONObject()
    }
}
