/*
 * Drives a once-per-second progress tick for video playback and publishes each tick through
 * taskProcess. videoStartPlay records the start time and starts or resumes an Interval,
 * videoStopPlay pauses it, and stopLoop or reset drops it. A paused Interval is reused only when
 * its count is within one second of the new start.
 */
package com.torbedor.incentive.redpackage.cash

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.torbedor.incentive.redpackage.floatView.base.api.redPackageProvider
import com.torbedor.incentive.redpackage.floatView.coinTask.interval.Interval
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.BaseViewModel
import com.torbedor.utils.LOG
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class CashTaskViewModel : BaseViewModel() {


    companion object {
        fun getViewModel(context: Context? = null): CashTaskViewModel? {
            return redPackageProvider().createCashTaskViewModel(context)
        }
    }

    @Volatile
    var isPlaying: Boolean = false

    @Volatile
    var durationTime: Long = 0

    val taskProcess = MutableLiveData<Long>()

    var interval: Interval? = null

    /**
     * Returns true when an existing Interval's count differs from the requested start, in seconds,
     * by two or more. Count 10 with start 15 gives true and a new Interval; count 10 with start 11
     * gives false and a resume. A start of 0 never forces a new Interval.
     */
    private fun isCanNotResumeInterval(localStartTime: Long): Boolean {
        val interval = interval?.count ?: -1L
        val diff = interval - localStartTime
        LOG.D("CashTaskViewModel", "差值：$diff")
        return localStartTime > 0 && interval != -1L && interval != localStartTime && abs(diff) >= 2
    }

    private fun notify(progress: Long) {
        LOG.E("CashTaskViewModel", "notify : $progress")
        // Sets LiveData.value directly, so this must run on the main thread.
        taskProcess.value = progress
    }

    private fun startLoop(lifecycleOwner: LifecycleOwner, startTime: Long) {
        // Below RESUMED nothing starts, though videoStartPlay has already set isPlaying.
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }
        if (interval == null || isCanNotResumeInterval(startTime / 1000)) {
            interval?.cancel()
            interval = null
            interval = Interval(-1, 1, TimeUnit.SECONDS, startTime / 1000)
                .onlyResumed(lifecycleOwner)
                .apply {
                    subscribe { _, s ->
                        notify(s)
                    }?.finish { _, _ ->
                        interval = null
                    }
                }
            interval?.start()
        } else {
            interval?.resume()
        }
    }

    fun reset() {
        isPlaying = false
        interval?.cancel()
        interval = null
        // Unlike stopLoop, this also clears isPlaying and publishes 0 to observers.
        taskProcess.value = 0L
    }

    fun stopLoop() {
        interval?.cancel()
        interval = null
    }

    fun videoStartPlay(lifecycleOwner: LifecycleOwner, time: Long?) {
        this.isPlaying = true
        this.durationTime = time ?: 0
        LOG.E("CashTaskViewModel", "videoStartPlay")
        startLoop(lifecycleOwner, durationTime)
    }

    fun videoStopPlay() {
        interval?.pause()
        this.isPlaying = false
    }

}
