/*
 * Fetches an ad configuration at startup and forwards every ad call to a MediationManager built
 * from it. init stores a weak activity reference, starts network monitoring and fills in device
 * memory. It then builds a request body and local fallback file names from
 * DataTransferStation.settings and asks NewDGAdJson to fetch the config asynchronously. The
 * success callback may swap in a stored debug config, then parses it with GlobalConfigParse and
 * creates mediationManager. Until that succeeds, each override below does nothing or returns false
 * or 0, and network changes pause or resume the manager through the same guarded paths.
 */
package com.melteno.griffin

import android.app.Activity
import android.content.Context
import android.net.NetworkInfo
import android.text.TextUtils

import com.melteno.googlead.common.fundation.json.DGAdNetwork
import com.melteno.googlead.common.fundation.json.DGAdNetworkListener
import com.melteno.googlead.common.fundation.json.NewDGAdJson
import com.melteno.googlead.common.model.DGAdManager
import com.melteno.googlead.common.model.DGAdSettings
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.AppMemoryInfo
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.fetchBooleanValue
import com.melteno.googlead.common.utils.fetchStringValue
import com.melteno.googlead.common.utils.DebugDataStatistic
import com.melteno.griffin.parse.GlobalConfigParse

import java.lang.ref.WeakReference

import org.json.JSONObject

class GriffinTactic : DGAdManager(), DGAdNetworkListener {

    companion object {
        private const val TAG = "GriffinTactic"
    }

    /**
     * A weak reference, so this field does not keep the activity alive. The MediationManager made
     * from the config and its helpers still hold the activity for their ads, for as long as
     * DGAdMediationManager keeps this tactic. Readers must handle a cleared reference.
     */
    private lateinit var activity: WeakReference<Activity>

    private lateinit var globalConfigParse: GlobalConfigParse

    private lateinit var mediationManager: MediationManager

    override fun init(activity: Activity) {
        this.activity = WeakReference(activity)

        DGAdLog.d("Version", "griffin version: 4.2.0")

        initNetwork(activity)
        // Runs before the request body is built, so settings.memory is usually already set when
        // getRequestBody checks it against zero.
        initPerformance(activity)

        val context: Context = activity
        val configJson = NewDGAdJson(context)

        // The listener is registered before asyncRequestConfig is called at the end of init. The
        // callback uses init's activity parameter directly, not the weak field.
        configJson.setDgAdJsonListener(object : NewDGAdJson.DGAdJsonListener {
            override fun onSuccess(result: String) {
                DGAdLog.d(TAG, "👍👍👍 配置获取成功 👍👍👍")
                var admedConfig = result

                // A non-empty stored debug config replaces the fetched result for logging,
                // statistics and parsing.
                var tempConfig =
                    fetchStringValue("debug_griffin_max_global_config", "")

                if (tempConfig.isEmpty()) {
                    logJSON("当前配置：$result")
                } else {
                    logJSON("当前 Debug 配置：$tempConfig")
                    admedConfig = tempConfig
                }
                DebugDataStatistic.setAdConfig(admedConfig)

                val isStart =
                    fetchBooleanValue("isStartDebugStatistic", false)
                if (isStart) {
                    DebugDataStatistic.start(activity)
                }

                // If JSON parsing or manager construction throws, the error is only logged and
                // mediationManager stays uninitialized, so later ad calls remain no-ops.
                try {
                    val adJson = JSONObject(admedConfig)
                    globalConfigParse = GlobalConfigParse(adJson)
                    mediationManager = MediationManager(activity, globalConfigParse)
                } catch (e: java.lang.Exception) {
                    DGAdLog.e(TAG, "创建配置管理器异常 : ${e.message}")
                }
            }
        })

        val adUrl = getAdUrl()
        val requestBody = getRequestBody(DataTransferStation.settings)
        val defaultConfig = getDefaultConfig(DataTransferStation.settings)
        // Always yields ad_config/ad_config_all.txt, passed alongside the per-country default file
        // name.
        val allConfig = String.format("ad_config/ad_config_%s.txt", "all")
        var countryCode = DataTransferStation.settings.countryCode

        configJson.asyncRequestConfig(context, adUrl, requestBody, defaultConfig, allConfig, countryCode)
    }

    private fun getAdUrl(): String {
        return if (DataTransferStation.isUseTestUrl)
            "http://192.168.100.140:3777/config/bid?"
        else
            "https://ads-api-svr.example/config/bid?"
    }

    /**
     * Adds only fields that hold usable values, so the body can be an empty JSON object when
     * nothing is known.
     */
    private fun getRequestBody(dgAdSettings: DGAdSettings): JSONObject {
        val requestBody = JSONObject()

        // The package name is included only while the reference is set and not cleared; init
        // assigns it before calling this method.
        if (::activity.isInitialized) {
            activity.get()?.let {
                requestBody.put("package", it.packageName)
            }
        }

        if (dgAdSettings.insId.isNotEmpty()) {
            requestBody.put("insid", dgAdSettings.insId)
        }

        // Hours become fractional days, for example 36 hours gives 1.5; negative hours are left
        // out.
        if (dgAdSettings.installHours >= 0) {
            requestBody.put("installDays", dgAdSettings.installHours / 24.0f)
        }

        if (dgAdSettings.channelSource.isNotEmpty()) {
            requestBody.put("channelSource", dgAdSettings.channelSource)
        }

        if (dgAdSettings.memory != 0.0) {
            requestBody.put("memory", dgAdSettings.memory)
        }

        if (dgAdSettings.countryCode.isNotEmpty()) {
            requestBody.put("country", dgAdSettings.countryCode.lowercase())
        }

        return requestBody
    }

    /**
     * A stored debug country overrides the settings; with country code "US" and no override the
     * result is ad_config/ad_config_us.txt.
     */
    private fun getDefaultConfig(dgAdSettings: DGAdSettings): String {
        val tempConfig = fetchStringValue("debug_country_config", "")
        if (!TextUtils.isEmpty(tempConfig)) {
            return String.format("ad_config/ad_config_%s.txt", tempConfig)
        }
        return String.format("ad_config/ad_config_%s.txt", dgAdSettings.countryCode.lowercase())
    }

    private fun initPerformance(activity: Activity) {
        // Only fills memory when nothing has set it yet, so a value already present in the
        // settings is kept.
        if (DataTransferStation.settings.memory == 0.000000) {
            // Total memory in bytes, converted to MiB and then divided by 1000
            DataTransferStation.settings.memory =
                AppMemoryInfo.getTotalMemory(activity).toFloat() / 1.048576E6 / 1000
        }
    }

    // Logs the text in chunks of 4000 characters
    private fun logJSON(str: String) {
        // For a 9000-character string the chunks are 0–4000, 4000–8000 and 8000–9000; an empty
        // string logs nothing.
        var index = 0
        while (index < str.length) {
            // When exactly 4000 characters remain, the else branch logs them, giving the same
            // chunk as the first branch would.
            if (index + 4000 < str.length) {
                DGAdLog.d(TAG, str.substring(index, index + 4000))
            } else {
                DGAdLog.d(TAG, str.substring(index, str.length))
            }
            index += 4000
        }
    }

    private fun initNetwork(activity: Activity) {
        // The tactic registers itself so onNetworkStatusDidChange receives connectivity changes; a
        // null instance skips monitoring entirely.
        val network = DGAdNetwork.getInstance(activity)
        network?.registerListener(this)
        network?.startMonitoring()
    }

    override fun pause() {
        if (::mediationManager.isInitialized) {
            mediationManager.pause()
        }
    }

    override fun resume() {
        if (::mediationManager.isInitialized) {
            mediationManager.resume()
        }
    }

    override fun setBannerPosition(isTop: Boolean) {
        if (::mediationManager.isInitialized) {
            mediationManager.setBannerPosition(isTop)
        }
    }

    override fun disableAd(adType: DGAdType) {
        if (::mediationManager.isInitialized) {
            mediationManager.disableAd(adType)
        }
    }

    override fun hideBanner() {
        if (::mediationManager.isInitialized) {
            mediationManager.hideBanner()
        }
    }

    /**
     * Reports false until the config has produced a manager.
     */
    override fun isAdReady(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Boolean {
        if (::mediationManager.isInitialized) {
            return mediationManager.isAdReady(adType, adGrade, adPlatform)
        }
        return false
    }

    override fun countAd(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Int {
        if (::mediationManager.isInitialized) {
            return mediationManager.countAd(adType, adGrade, adPlatform)
        }
        return 0
    }

    /**
     * MediationManager.showAd takes adPlatform before adType, so the arguments are reordered here.
     */
    override fun showAd(token: String, adType: DGAdType, adPlatform: Long?) {
        if (::mediationManager.isInitialized) {
            mediationManager.showAd(token, adPlatform, adType)
        }
    }

    /**
     * A connected network resumes ads only when the app is not paused; a null or disconnected
     * status pauses them.
     */
    override fun onNetworkStatusDidChange(networkInfo: NetworkInfo?) {
        if (networkInfo != null && networkInfo.isConnected) {
            if (!DataTransferStation.contextData.isPaused) {
                resume()
            }
        } else {
            pause()
        }
    }
}
