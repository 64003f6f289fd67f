/*
 * Collects debug-only ad statistics in memory and periodically writes them to the log as one text
 * report. Callers feed it through the public setters and add methods, which record the config
 * text, the parallel/serial flags, loaded ads, load requests and shown ads into lists kept per ad
 * format. Each of these calls is ignored unless the debugger setting in DataTransferStation is
 * enabled. start launches a once-a-minute Timer task that logs a countdown and calls dealData at
 * fixed minute marks. dealData groups loaded ads by platform through dealPlatformList and prints
 * requests and shows in the order they were added.
 */
package com.melteno.googlead.common.utils

import android.app.Activity
import android.util.ArrayMap
import android.widget.Toast
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimerTask

/**
 * Singleton, so all callers share one set of lists, flags and timer counters for the life of the
 * process.
 */
object DebugDataStatistic {

    private var isStart = false
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Held weakly, so this process-wide object does not keep the Activity passed to start alive.
     */
    private var activity: WeakReference<Activity>? = null

    /**
     * Minute marks compared with times in the timer task: a report is produced when the tick
     * counter equals 5, 15, 60 or 120.
     */
    private val oneHour = 60
    private val twoHour = 120
    private var fiveMinutes = 5
    private var fifteenMinutes = 15
    /**
     * Number of completed timer ticks. The when block reads it before incrementing, so the first
     * tick sees 0.
     */
    private var times = 0
    /**
     * Minutes counted for the countdown log. It is pre-incremented, so the first tick prints 119
     * remaining minutes (120 - 1).
     */
    private var countDownTime = 0

    /**
     * Raw ad configuration text printed at the head of every report. It stays empty until
     * setAdConfig is called with debugging enabled.
     */
    private var adConfig: String? = ""

    //并行还是串行
    private var isInterParallel = false
    private var isRewardParallel = false

    /**
     * Shared formatter for the request and cache timestamps in every report section.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Ads that finished loading, one list per format. They are grouped by platform only when a
     * report is built.
     */
    private val bannerLoadedList by lazy { ArrayList<DGAdInfo>() }
    private val interLoadedList by lazy { ArrayList<DGAdInfo>() }
    private val rewardLoadedList by lazy { ArrayList<DGAdInfo>() }
    /**
     * Load attempts per format, each with its time, success flag, unit id, platform and mediation.
     */
    private val bannerRequestList by lazy { ArrayList<DebugStartData>() }
    private val interRequestList by lazy { ArrayList<DebugStartData>() }
    private val rewardRequestList by lazy { ArrayList<DebugStartData>() }
    /**
     * Ads actually shown, filled by addShow according to each ad's adType.
     */
    private val bannerShowList by lazy { ArrayList<DGAdInfo>() }
    private val interShowList by lazy { ArrayList<DGAdInfo>() }
    private val rewardShowList by lazy { ArrayList<DGAdInfo>() }

    /**
     * Starts periodic reporting. It returns without a toast or a timer when debugging is disabled.
     */
    fun start(activity: Activity) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        Toast.makeText(activity, "数据统计已开启", Toast.LENGTH_SHORT).show()
        this.activity = WeakReference(activity)
        isStart = true
        // A new Timer and task are created on each call. times and countDownTime are not reset
        // here, so the minute marks keep counting from earlier ticks.
        timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                //每分钟会发出一个事件
                DGAdLog.d(
                    "Debug",
                    "debug 统计, 两小时倒计时, 还剩 ${twoHour - ++countDownTime} 分钟"
                )
                //开始判断小时与分钟,处理数据
                when (times) {
                    // The case labels are the minute-mark fields. The first run happens at delay 0
                    // and then once a minute, so times == 5 is reached on the sixth run, about
                    // five minutes after start. The last report falls at about 120 minutes.
                    fiveMinutes -> {
                        dealData()
                    }
                    fifteenMinutes -> {
                        dealData()
                    }
                    oneHour -> {
                        dealData()
                    }
                    twoHour -> {
                        dealData()
                    }
                }
                // Incremented after the check, so the run at delay 0 counts as minute 0. Once
                // times passes 120, no label matches again and each tick only logs the countdown.
                times += 1
            }
        }
        timerTask = task
        // The first run is immediate, then every 60,000 ms on the Timer's own background thread,
        // so dealData reads the lists from that thread.
        timer?.schedule(task, 0, (60 * 1000).toLong())
    }

    /**
     * Builds the whole report in one StringBuilder and logs it as a single debug entry. The order
     * is: config, loaded ads by format and platform, request lists per format, then shown ads per
     * format.
     */
    private fun dealData() {
        val builder = StringBuilder()
        builder.append("广告配置: \n")
        builder.append(adConfig)
        builder.append("\n")
        builder.append("banner:\n")
        // Each platform key is printed once, followed by every ad loaded for it with its price,
        // cache time, unit id, mediation and grade.
        dealPlatformList(bannerLoadedList).forEach {
            builder.append("渠道: ${it.key}\n")
            builder.append("\n")
            it.value.forEach { adInfo ->
                builder.append("价格(ecpm): ${adInfo.ecpm}\n")
                builder.append("时间: ${format.format(adInfo.cacheTime)}\n")
                builder.append("unitId: ${adInfo.unitId}\n")
                builder.append("聚合: ${adInfo.adMedian}\n")
                builder.append("等级: ${adInfo.adGrade}\n")
                builder.append("\n")
            }
        }
        builder.append("\n")
        builder.append("插屏:\n")
        dealPlatformList(interLoadedList).forEach {
            builder.append("渠道: ${it.key}\n")
            builder.append("\n")
            it.value.forEach { adInfo ->
                builder.append("价格(ecpm): ${adInfo.ecpm}\n")
                builder.append("时间: ${format.format(adInfo.cacheTime)}\n")
                builder.append("unitId: ${adInfo.unitId}\n")
                builder.append("聚合: ${adInfo.adMedian}\n")
                builder.append("等级: ${adInfo.adGrade}\n")
                builder.append("\n")
            }
        }
        builder.append("\n")
        builder.append("激励视频:\n")
        dealPlatformList(rewardLoadedList).forEach {
            builder.append("渠道: ${it.key}\n")
            builder.append("\n")
            it.value.forEach { adInfo ->
                builder.append("价格(ecpm): ${adInfo.ecpm}\n")
                builder.append("时间: ${format.format(adInfo.cacheTime)}\n")
                builder.append("unitId: ${adInfo.unitId}\n")
                builder.append("聚合: ${adInfo.adMedian}\n")
                builder.append("等级: ${adInfo.adGrade}\n")
                builder.append("\n")
            }
        }
        builder.append("\n")
        builder.append("banner串行:\n")
        builder.append("所有请求:\n")
        bannerRequestList.forEach {
            builder.append("请求时间:${format.format(it.time)}\n")
            builder.append("是否Load成功:${it.isSuccess}\n")
            builder.append("unitId:${it.unitId}\n")
            builder.append("渠道:${it.platform}\n")
            builder.append("聚合:${it.mediation}\n")
            builder.append("\n")
        }
        // Both branches print interRequestList the same way; only the heading text depends on
        // isInterParallel. The reward section below follows the same pattern with
        // isRewardParallel.
        if (isInterParallel) {
            builder.append("插屏并行:\n")
            builder.append("所有请求:\n")
            interRequestList.forEach {
                builder.append("请求时间:${format.format(it.time)}\n")
                builder.append("是否Load成功:${it.isSuccess}\n")
                builder.append("unitId:${it.unitId}\n")
                builder.append("渠道:${it.platform}\n")
                builder.append("聚合:${it.mediation}\n")
                builder.append("\n")
            }
        } else {
            builder.append("插屏串行:\n")
            builder.append("所有请求:\n")
            interRequestList.forEach {
                builder.append("请求时间:${format.format(it.time)}\n")
                builder.append("是否Load成功:${it.isSuccess}\n")
                builder.append("unitId:${it.unitId}\n")
                builder.append("渠道:${it.platform}\n")
                builder.append("聚合:${it.mediation}\n")
                builder.append("\n")
            }
        }
        builder.append("\n")
        if (isRewardParallel) {
            builder.append("激励并行:\n")
            builder.append("所有请求:\n")
            rewardRequestList.forEach {
                builder.append("请求时间:${format.format(it.time)}\n")
                builder.append("是否Load成功:${it.isSuccess}\n")
                builder.append("unitId:${it.unitId}\n")
                builder.append("渠道:${it.platform}\n")
                builder.append("聚合:${it.mediation}\n")
                builder.append("\n")
            }
        } else {
            builder.append("激励串行:\n")
            builder.append("所有请求:\n")
            rewardRequestList.forEach {
                builder.append("请求时间:${format.format(it.time)}\n")
                builder.append("是否Load成功:${it.isSuccess}\n")
                builder.append("unitId:${it.unitId}\n")
                builder.append("渠道:${it.platform}\n")
                builder.append("聚合:${it.mediation}\n")
                builder.append("\n")
            }
        }
        builder.append("\n")
        // Shown ads are numbered by their position in the list, starting at 0, and each field line
        // is prefixed with that index.
        builder.append("banner 展示情况:\n")
        bannerShowList.forEachIndexed { index, dgAdInfo ->
            builder.append("$index 展示价格: ${dgAdInfo.ecpm}\n")
            builder.append("$index 展示渠道: ${dgAdInfo.platform}\n")
            builder.append("$index 展示聚合: ${dgAdInfo.adMedian}\n")
            builder.append("$index 缓存时间: ${format.format(dgAdInfo.cacheTime)}\n")
            builder.append("$index 展示id: ${dgAdInfo.unitId}\n")
            builder.append("\n")
        }
        builder.append("插屏展示情况:\n")
        interShowList.forEachIndexed { index, dgAdInfo ->
            builder.append("$index 展示价格: ${dgAdInfo.ecpm}\n")
            builder.append("$index 展示渠道: ${dgAdInfo.platform}\n")
            builder.append("$index 展示聚合: ${dgAdInfo.adMedian}\n")
            builder.append("$index 缓存时间: ${format.format(dgAdInfo.cacheTime)}\n")
            builder.append("$index 展示id: ${dgAdInfo.unitId}\n")
            builder.append("\n")
        }
        builder.append("激励展示情况:\n")
        rewardShowList.forEachIndexed { index, dgAdInfo ->
            builder.append("$index 展示价格: ${dgAdInfo.ecpm}\n")
            builder.append("$index 展示渠道: ${dgAdInfo.platform}\n")
            builder.append("$index 展示聚合: ${dgAdInfo.adMedian}\n")
            builder.append("$index 缓存时间: ${format.format(dgAdInfo.cacheTime)}\n")
            builder.append("$index 展示id: ${dgAdInfo.unitId}\n")
            builder.append("\n")
        }
        // The report goes only to DGAdLog under the Debug tag. Nothing is cleared afterwards, so
        // later reports repeat every earlier entry.
        DGAdLog.d("Debug", builder.toString())
    }

    /**
     * Groups ads by platform, keeping each platform's ads in list order and dropping ads whose
     * platform is null. For example, [A:P1, B:null, C:P1, D:P2] gives P1 → [A, C] and P2 → [D].
     */
    private fun dealPlatformList(list: ArrayList<DGAdInfo>): ArrayMap<DGAdPlatform, ArrayList<DGAdInfo>> {
        val map: ArrayMap<DGAdPlatform, ArrayList<DGAdInfo>> = ArrayMap<DGAdPlatform, ArrayList<DGAdInfo>>()
        list.forEach {
            it.platform?.let { platform ->
                if (map.containsKey(platform)) {
                    map[platform]?.add(it)
                } else {
                    map[platform] = arrayListOf<DGAdInfo>().apply { add(it) }
                }
            }
        }
        return map
    }

    /**
     * Like every public method here, this does nothing while debugging is disabled, so no data is
     * kept in that mode.
     */
    fun setAdConfig(adConfig: String?) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        this.adConfig = adConfig
    }

    fun setIsInterParallel(isInterParallel: Boolean) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        this.isInterParallel = isInterParallel
    }


    fun setIsRewardParallel(isRewardParallel: Boolean) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        this.isRewardParallel = isRewardParallel
    }

    /**
     * Loaded ads are filed by format according to which method the caller uses, not by the ad's
     * adType.
     */
    fun addBannerLoaded(dgAdInfo: DGAdInfo) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        bannerLoadedList.add(dgAdInfo)
    }

    fun addInterLoaded(dgAdInfo: DGAdInfo) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        interLoadedList.add(dgAdInfo)
    }

    fun addRewardLoaded(dgAdInfo: DGAdInfo) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        rewardLoadedList.add(dgAdInfo)
    }

    fun addBannerRequest(debugStartData: DebugStartData) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        bannerRequestList.add(debugStartData)
    }

    fun addInterRequest(debugStartData: DebugStartData) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        interRequestList.add(debugStartData)
    }

    fun addRewardRequest(debugStartData: DebugStartData) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        rewardRequestList.add(debugStartData)
    }

    /**
     * Unlike the add*Loaded methods, this routes by dgAdInfo.adType. Types other than
     * Interstitial, RewardedVideo and Banner are dropped.
     */
    fun addShow(dgAdInfo: DGAdInfo) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        when (dgAdInfo.adType) {
            DGAdType.Interstitial -> {
                interShowList.add(dgAdInfo)
            }
            DGAdType.RewardedVideo -> {
                rewardShowList.add(dgAdInfo)
            }
            DGAdType.Banner -> {
                bannerShowList.add(dgAdInfo)
            }
            else -> {}
        }
    }
}
