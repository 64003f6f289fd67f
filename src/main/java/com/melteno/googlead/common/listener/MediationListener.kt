/*
 * Declares what a mediation backend must provide: setup from an Activity, two JSON configs and a
 * list of mediation names, then showing ads by token and type, disabling ad types, pause and
 * resume, and banner control.
 */
package com.melteno.googlead.common.listener

import android.app.Activity
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import java.util.ArrayList
import org.json.JSONObject

/**
 * getMediation returns a nullable type, so callers must handle a null result.
 */
interface MediationListener {
    /** init */
    fun init(
        activity: Activity,
        jsonObject: JSONObject,
        globalConfig: JSONObject,
        allMediation: ArrayList<String>,
    )

    /** show ad */
    fun show(token: String, adPlatform: Long?, adType: DGAdType, transactionId: String?)

    /** 禁用广告类型 */
    fun disableAd(adType: DGAdType)

    /** 暂停 */
    fun pause()

    /** 继续 */
    fun resume()

    /** 获取广告数据 */
    fun getMediation(): DGAdMedian?

    /** 隐藏BannerAd */
    fun hideBanner()

    /** banner广告位置 */
    fun setBannerPosition(isTop: Boolean)
}
