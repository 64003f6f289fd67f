package com.melteno.engage.growth.antifraud

import android.app.Activity
import android.content.Context
import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.listener.DGAdRevenueListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.zenbevio.melteno.UnityGame
import com.zenbevio.melteno.UnitySta

/**
 * Entry point for the anti-fraud module.
 *
 * Runs only for installs where [UnitySta.isFirstOpen] was true on the first
 * determination; otherwise the whole module opts out: no UnityGame listener,
 * no AppContext lifecycle callback, no DGAdMediationManager revenue listener.
 *
 * Responsibilities:
 *  - Start the foreground session timer on app resume.
 *  - Accumulate per-install-day metrics (game start/finish counts, fs/rv ad metric samples).
 *  - Perform day-rollover: when install-day increments, report the previous
 *    day(s)'s metrics via AntiFraudEvents.
 */
object GrowthAntiFraud {

    const val TAG = "GrowthSdk-AntiFraud"

    private val rolloverLock = Any()

    fun init() {
        DGLog.i(TAG, "GrowthSdk-AntiFraud version: 1.0.0")

        // An opted-out install registers no listeners and never rolls over.
        if (!shouldRunForThisInstall()) {
            DGLog.i(TAG, "init: existing-user upgrade detected, AntiFraud module will not start")
            return
        }

        // Start the foreground timer immediately if the app is already foreground.
        if (!AppContext.getInstance().isAppDidPause) {
            // onForeground ignores a second start while running, so a later resume callback keeps
            // this start time.
            ForegroundSessionTimer.onForeground()
            DGLog.i(TAG, "init: app already foreground, timer started")
        }

        registerAppLifecycle()
        registerAdListener()
        registerGameListener()

        // If we landed on a later install-day (app was dormant for days, or
        // clock rolled over), flush the previous days' metrics immediately.
        checkRollover()
    }

    /**
     * Returns whether the module runs for this install.
     *
     * AntiFraudState's stored flag is authoritative once it has been written.
     * On the very first call for an install, `UnitySta.isFirstOpen()` decides
     * and is stored.
     */
    private fun shouldRunForThisInstall(): Boolean {
        // The stored decision wins, so isFirstOpen is consulted only once per install and later
        // launches keep that answer.
        AntiFraudState.isModuleEnabled()?.let { return it }
        val fresh = UnitySta.isFirstOpen()
        AntiFraudState.setModuleEnabled(fresh)
        DGLog.i(TAG, "init: first-ever determination isFirstOpen=$fresh, moduleEnabled=$fresh")
        return fresh
    }

    private fun registerAppLifecycle() {
        AppContext.getInstance().registerAppLifecycleCallbacks(
            object : AppContext.AppLifecycleCallbacks {
                override fun onAppDidResume(app: Context?) {
                    ForegroundSessionTimer.onForeground()
                    // The session is credited to an install-day only at
                    // onAppDidPause, to the day current at that moment.
                    DGLog.i(TAG, "onAppDidResume: foreground session started")
                    checkRollover()
                }

                override fun onAppDidPause(app: Context?) {
                    // Rollover runs first, so earlier days are flushed before this session is
                    // credited to the current day.
                    val day = currentInstallDayWithRollover()
                    // This must be read before onBackground, which zeroes the start and would make
                    // this 0.
                    val ms = ForegroundSessionTimer.currentSessionMillis()
                    // Bill the entire session to the install-day at the moment
                    // of onPause, even if the session crossed midnight.
                    AntiFraudState.addSessionMillis(day, ms)
                    // The total comes from stored per-day sums, not from ForegroundSessionTimer's
                    // cumulative value.
                    val totalSec = AntiFraudState.getTotalSessionMillis() / 1000L
                    // There is one entry per day from Day0 to min(day, 6). For example, day=2
                    // gives 3 entries and day=9 gives 7.
                    val daySec = List(minOf(day, 6) + 1) { AntiFraudState.getSessionMillis(it) / 1000L }
                    DGLog.i(TAG, "onAppDidPause: day=$day sessionMs=$ms totalSec=$totalSec perDaySec=$daySec")
                    AntiFraudEvents.reportSession(totalSec, daySec)
                    ForegroundSessionTimer.onBackground()
                }

                override fun onGameDidResume(activity: Activity?) = Unit
                override fun onGameDidPause(activity: Activity?) = Unit
                override fun onGameDidCreate(activity: Activity?) = Unit
                override fun onGameDidDestroy(activity: Activity?) = Unit
            }
        )
    }

    private fun registerAdListener() {
        DGAdMediationManager.addAdRevenueListener(object : DGAdRevenueListener {
            override fun onAdRevenuePaid(adInfo: DGAdInfo) {
                // Revenue events without an ad type are dropped. A missing revenue still counts as
                // a show with 0.0.
                val type = adInfo.adType ?: return
                val revenue = adInfo.revenue ?: 0.0
                val day = currentInstallDayWithRollover()
                // positionId is -1 when the token is null or empty.
                val positionId = adInfo.token?.let {
                    if (it.isNotEmpty()) UnitySta.getTokenId(it) else -1
                } ?: -1
                val platform = adInfo.platform?.name
                // Only interstitial (fs) and rewarded (rv) shows are tallied; other types are
                // ignored.
                when (type) {
                    DGAdType.Interstitial -> {
                        AntiFraudState.addFsShow(day, revenue, positionId, platform)
                        DGLog.i(TAG, "onAdRevenuePaid fs: day=$day revenue=$revenue pos=$positionId platform=$platform count=${AntiFraudState.getFsCount(day)} cumRevenue=${AntiFraudState.getFsRevenue(day)}")
                    }
                    DGAdType.RewardedVideo -> {
                        AntiFraudState.addRvShow(day, revenue, positionId, platform)
                        DGLog.i(TAG, "onAdRevenuePaid rv: day=$day revenue=$revenue pos=$positionId platform=$platform count=${AntiFraudState.getRvCount(day)} cumRevenue=${AntiFraudState.getRvRevenue(day)}")
                    }
                    else -> Unit
                }
            }
        })
    }

    /**
     * Reports level start/finish events and ticks the per-install-day start /
     * finish counters. The day totals are reported on day rollover by
     * [flushDayMetrics].
     */
    private fun registerGameListener() {
        UnityGame.addListener(object : UnityGame.ListenerEx {
            override fun onLevelStart(levelId: Int) {
                val day = currentInstallDayWithRollover()
                // The event goes out before the counter is bumped, so the count in the log
                // includes this start.
                AntiFraudEvents.reportGameStart(levelId)
                AntiFraudState.incrementStartCount(day)
                DGLog.i(TAG, "onLevelStart: levelId=$levelId day=$day startCount=${AntiFraudState.getStartCount(day)}")
            }

            override fun onLevelComplete(levelId: Int) {
                val day = currentInstallDayWithRollover()
                AntiFraudEvents.reportGameFinish(levelId)
                AntiFraudState.incrementFinishCount(day)
                DGLog.i(TAG, "onLevelComplete: levelId=$levelId day=$day finishCount=${AntiFraudState.getFinishCount(day)}")
            }

            override fun onLevelFail(levelId: Int) {
                // Fail is treated as a finish.
                val day = currentInstallDayWithRollover()
                AntiFraudEvents.reportGameFinish(levelId)
                AntiFraudState.incrementFinishCount(day)
                DGLog.i(TAG, "onLevelFail: levelId=$levelId day=$day finishCount=${AntiFraudState.getFinishCount(day)}")
            }

            override fun onLevelExit(levelId: Int) {
                DGLog.i(TAG, "onLevelExit: levelId=$levelId (ignored)")
                // Not counted as a finish.
            }
        })
    }

    /**
     * Returns the current install-day AFTER reporting any days that elapsed
     * since the last report, so a forward leap of the clock is caught on the
     * first read after a dormant period.
     */
    fun currentInstallDayWithRollover(): Int {
        // Rollover runs before the day is read, so a caller never credits a day that has already
        // been flushed.
        checkRollover()
        return InstallDay.current()
    }

    /**
     * Detects when currentInstallDay has advanced past the last reported day
     * and reports each completed day's metrics via AntiFraudEvents. Safe to call frequently.
     */
    fun checkRollover() {
        // Reading, flushing and advancing the last reported day happen under one lock, so
        // concurrent callbacks cannot flush the same day twice.
        synchronized(rolloverLock) {
            val current = InstallDay.current()
            val lastReported = AntiFraudState.getLastReportedInstallDay()
            // Once Day6 has been reported, every later call returns here.
            if (lastReported >= 6) return  // Only Day0..Day6 are reported.
            val start = lastReported + 1
            // The day in progress is never flushed. For example, lastReported=2 and current=10
            // flushes day3..day6 and stores 6.
            val end = minOf(current - 1, 6)
            if (start > end) return  // current == lastReported + 1 means the current day is still accumulating
            DGLog.i(TAG, "checkRollover: currentInstallDay=$current lastReported=$lastReported flushing day$start..day$end")
            for (day in start..end) {
                flushDayMetrics(day)
            }
            // This is written only after every flush returns. If a flush throws, the same days are
            // retried on the next call.
            AntiFraudState.setLastReportedInstallDay(end)
            DGLog.i(TAG, "checkRollover done: lastReportedInstallDay=$end")
        }
    }

    /**
     * This reads the stored counters for the day and sends them as three events. Nothing is
     * cleared here.
     */
    private fun flushDayMetrics(day: Int) {
        val start = AntiFraudState.getStartCount(day)
        val finish = AntiFraudState.getFinishCount(day)
        val fsCount = AntiFraudState.getFsCount(day)
        val fsRevenue = AntiFraudState.getFsRevenue(day)
        val fsExtras = AntiFraudState.getFsEventExtras(day)
        val rvCount = AntiFraudState.getRvCount(day)
        val rvRevenue = AntiFraudState.getRvRevenue(day)
        val rvExtras = AntiFraudState.getRvEventExtras(day)
        DGLog.i(TAG, "flushDayMetrics day=$day: " +
            "start=$start finish=$finish " +
            "fs=$fsCount($fsRevenue) fsExtras=$fsExtras " +
            "rv=$rvCount($rvRevenue) rvExtras=$rvExtras")
        // Emit the day's finish-rate, FS and RV events on rollover.
        AntiFraudEvents.reportGameFinishRate(day, start, finish)
        AntiFraudEvents.reportAdFsTimes(day, fsCount, fsRevenue, fsExtras)
        AntiFraudEvents.reportAdRvTimes(day, rvCount, rvRevenue, rvExtras)
    }
}
