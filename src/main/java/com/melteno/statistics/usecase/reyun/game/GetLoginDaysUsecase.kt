/*
 * Counts login days. Each call compares the stored last-launch time with now. When a boundary is
 * crossed, it increments the stored count and saves now as the new last-launch time, then returns
 * the count. CN users cross a boundary when the local calendar day changes, and everyone else
 * after a full 24 hours. A separate helper counts inclusive UTC calendar days between two
 * timestamps.
 */
package com.melteno.statistics.usecase.reyun.game

import com.melteno.common.model.statistics.Country
import com.melteno.data.statistics.repository.TimeStatisticsRepository
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * 获取登录天数的用例
 *
 * 此类用于处理登录天数的逻辑，根据用户的启动时间和当前时间计算登录天数
 *
 * @property timeStatisticsRepository 与统计仓库交互的接口，用于获取和保存登录数据
 */
class GetLoginDaysUsecase(private val timeStatisticsRepository: TimeStatisticsRepository) {

    /**
     * 调用用例计算登录天数
     *
     * 此函数是用例的入口点，根据用户的国家和启动时间等因素计算登录天数
     *
     * @param country 用户的国家，用于区分是否为国内用户
     * @return 返回计算后的登录天数
     */
    suspend operator fun invoke(country: Country): Int {
        val now = Date().time
        val lastLaunchTime = timeStatisticsRepository.getLastLaunchTime()

        // The saved time moves only on a counted crossing, so the 24-hour check measures from the
        // last counted launch: launches at 0h, 20h and 26h add one day, at 26h.
        if (if (!country.isDomestic()) {
                // 对于非国内用户，计算是否跨越了24小时
                lastLaunchTime.isCrossed24Hours(now)
            } else {
                // 对于国内用户，计算是否跨越了0点
                lastLaunchTime.isCrossedMidnight(now)
            }
        ) {
            // 如果跨越了时间界限，则增加登录天数并记录新的启动时间
            timeStatisticsRepository.incrementLoginDays()
            // Now is saved only after incrementing, which keeps the two values paired; further
            // calls inside the same window return the count unchanged.
            timeStatisticsRepository.saveLastLaunchTime(now)
        }

        // 返回当前的登录天数
        return timeStatisticsRepository.getLoginDays()
    }

    /**
     * 扩展函数：判断国家是否为国内
     *
     * @return 如果国家为中国，则返回true，否则返回false
     */
    private fun Country.isDomestic(): Boolean = this == Country.CN

    /**
     * 扩展函数：判断当前时间是否跨越了0点
     *
     * @param now 当前时间
     * @return 如果当前时间跨越了0点，则返回true，否则返回false
     */
    private fun Long.isCrossedMidnight(now: Long): Boolean {
        // calendarNow holds the receiver (the last launch) and calendarLastLaunch holds now, both
        // in the device's default time zone. The result is true when now falls in a later year, or
        // in the same year on a later day-of-year, so the last day of one year followed by the
        // first day of the next gives true.
        val calendarNow = Calendar.getInstance().apply { timeInMillis = this@isCrossedMidnight }
        val calendarLastLaunch = Calendar.getInstance().apply { timeInMillis = now }

        return when {
            calendarLastLaunch[Calendar.YEAR] > calendarNow[Calendar.YEAR] -> true
            calendarLastLaunch[Calendar.YEAR] == calendarNow[Calendar.YEAR] -> calendarLastLaunch[Calendar.DAY_OF_YEAR] > calendarNow[Calendar.DAY_OF_YEAR]
            else -> false
        }
    }

    /**
     * 扩展函数：判断当前时间是否跨越了24小时
     *
     * @param now 当前时间
     * @return 如果当前时间跨越了24小时，则返回true，否则返回false
     */
    private fun Long.isCrossed24Hours(now: Long): Boolean {
        // 计算当前时间和最后一次启动时间的差值是否达到24小时
        val twentyFourHoursInMillis = 24 * 60 * 60 * 1000
        // 24 * 60 * 60 * 1000 is 86,400,000, which fits in Int; if the clock moves backwards the
        // gap is negative and the result is false.
        return (now - this) >= twentyFourHoursInMillis
    }

    /**
     * 计算两个时间之间的UTC自然天数差
     *
     * @param firstInstallTime 第一次安装时间的时间戳（毫秒）
     * @param currentTime 当前时间的时间戳（毫秒）
     * @return 返回两个时间之间的UTC自然天数差，包含安装日和当前日
     */
    fun getUtcNaturalDay(firstInstallTime: Long, currentTime: Long): Int {
        // 获取UTC时区
        val utcTimeZone = TimeZone.getTimeZone("UTC")

        val startCal = Calendar.getInstance(utcTimeZone)
        val endCal = Calendar.getInstance(utcTimeZone)

        startCal.timeInMillis = firstInstallTime
        endCal.timeInMillis = currentTime

        // 将时间部分置零，仅保留日期部分
        startCal.set(Calendar.HOUR_OF_DAY, 0)
        startCal.set(Calendar.MINUTE, 0)
        startCal.set(Calendar.SECOND, 0)
        startCal.set(Calendar.MILLISECOND, 0)

        endCal.set(Calendar.HOUR_OF_DAY, 0)
        endCal.set(Calendar.MINUTE, 0)
        endCal.set(Calendar.SECOND, 0)
        endCal.set(Calendar.MILLISECOND, 0)

        // 计算天数差并包含安装日和当前日
        return ((endCal.timeInMillis - startCal.timeInMillis) / (24 * 60 * 60 * 1000)).toInt() + 1
    }

    /**
     * 伴生对象，包含常量
     */
    companion object {
        /**
         * 常量：类的标签，用于日志输出
         */
        const val TAG = "GetLoginDayUsecase"
    }
}
