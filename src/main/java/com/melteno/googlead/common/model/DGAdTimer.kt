/*
 * Counts seconds on a java.util.Timer and calls the listener once the count equals the time given
 * to setTime. start() zeroes the count and schedules a new task that ticks every second with no
 * delay. pause() cancels the task but keeps the count, resume() schedules another task that
 * continues it, and stop() cancels and zeroes. The listener runs on the Timer's background thread.
 */
package com.melteno.googlead.common.model

import com.melteno.googlead.common.utils.DGAdLog
import java.util.Timer
import java.util.TimerTask

class DGAdTimer {
    private val timer by lazy { Timer() }
    private var timerTask: TimerTask? = null
    private var allTime: Int = 0
    private var tempTime: Int = 0
    private var state = STOP
    private var dgAdTimerListener: DGAdTimerListener? = null

    private fun createTimerTask() {
        timerTask = object : TimerTask() {
            override fun run() {
                if (state == PAUSE) return
                // With setTime(3), ticks at about 0, 1, 2 and 3 s see tempTime 0 to 3, so the
                // listener fires on the fourth tick; later ticks count past allTime without firing
                // again.
                if (allTime == tempTime) {
                    dgAdTimerListener?.onTimerResult()
                }
                tempTime++
            }
        }
    }

    /**
     * 启动计时
     */
    fun start() {
        stop()
        DGAdLog.d(TAG, "开启间隔计时，时间${allTime}秒")
        state = RUN
        // 重新创建任务, 才能正常工作
        createTimerTask()
        // A TimerTask that has been cancelled cannot be scheduled again, so each start or resume
        // needs the new object from createTimerTask.
        timer.schedule(timerTask, TIME_DELAY, TIME_INTERVAL)
    }

    /**
     * 暂停计时, 取消当前任务并保留进度
     */
    fun pause() {
        if (isPause()) return
        DGAdLog.d(TAG, "计时暂停，进度${tempTime}/$allTime")
        state = PAUSE
        timerTask?.apply {
            cancel()
        }
    }

    /**
     * 继续计时
     */
    fun resume() {
        if (isRun()) return
        if (tempTime > allTime) return
        DGAdLog.d(TAG, "计时恢复，进度${tempTime}/$allTime")
        state = RUN
        // 重新创建任务, 才能正常工作
        createTimerTask()
        timer.schedule(timerTask, TIME_DELAY, TIME_INTERVAL)
    }

    /**
     * 设置计时时长
     */
    fun setTime(time: Int) {
        allTime = time
    }

    /**
     * 停止计时
     */
    fun stop() {
        if (isStop()) return
        // 设置为初始值
        state = STOP
        timerTask?.apply {
            cancel()
        }
        // 下次进入的位置应该是 0
        tempTime = 0
    }

    fun setDGAdTimerListener(dgAdTimerListener: DGAdTimerListener) {
        this.dgAdTimerListener = dgAdTimerListener
    }


    private fun isRun() = state == RUN

    private fun isStop() = state == STOP

    private fun isPause() = state == PAUSE

    interface DGAdTimerListener {
        fun onTimerResult()
    }

    companion object {
        const val TAG = "DGAdTimer"

        // 步长, 1s
        private const val TIME_INTERVAL = 1000L
        private const val TIME_DELAY = 0L

        // 0 运行 1 停止 2 暂停
        private const val RUN = 0
        private const val STOP = 1
        private const val PAUSE = 2
    }

}
