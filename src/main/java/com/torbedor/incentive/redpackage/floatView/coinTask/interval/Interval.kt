package com.torbedor.incentive.redpackage.floatView.coinTask.interval

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.TimeUnit

/**
 * A counter ticking every [period] [unit] on the main thread, counting up from [start] to [end]
 * (-1: without end). Each tick hands the count to the [subscribe] blocks, the tick at [end] also
 * to the [finish] blocks.
 */
class Interval(
    private val end: Long,
    private val period: Long,
    private val unit: TimeUnit,
    private val start: Long = 0
) {
    private enum class State { IDLE, RUNNING, PAUSED }

    private val handler = Handler(Looper.getMainLooper())
    private val subscribers = ArrayList<(Interval, Long) -> Unit>()
    private val finishers = ArrayList<(Interval, Long) -> Unit>()
    private var state = State.IDLE

    /** Uptime at which the next tick is due, and the time left to it while paused. */
    private var nextTickAt = 0L
    private var remaining = 0L

    /** The count the next tick hands on. */
    var count = start
        private set

    private val tick = object : Runnable {
        override fun run() {
            val value = count
            subscribers.toList().forEach { it(this@Interval, value) }
            if (state != State.RUNNING) return
            if (value == end) {
                state = State.IDLE
                finishers.toList().forEach { it(this@Interval, value) }
                return
            }
            count = value + 1
            schedule(unit.toMillis(period))
        }
    }

    fun subscribe(block: (Interval, Long) -> Unit): Interval = apply { subscribers.add(block) }

    fun finish(block: (Interval, Long) -> Unit): Interval = apply { finishers.add(block) }

    /** Ticks only while [owner] is resumed: pauses on its ON_PAUSE, resumes on its ON_RESUME. */
    fun onlyResumed(owner: LifecycleOwner): Interval = apply {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> resume()
                Lifecycle.Event.ON_PAUSE -> pause()
                else -> Unit
            }
        })
    }

    /** Starts from [start] with a tick at once; does nothing while running or paused. */
    fun start() {
        if (state != State.IDLE) return
        state = State.RUNNING
        count = start
        schedule(0)
    }

    fun pause() {
        if (state != State.RUNNING) return
        state = State.PAUSED
        handler.removeCallbacks(tick)
        remaining = (nextTickAt - SystemClock.uptimeMillis()).coerceAtLeast(0)
    }

    /** Goes on after [pause], the next tick coming after the time that was left. */
    fun resume() {
        if (state != State.PAUSED) return
        state = State.RUNNING
        schedule(remaining)
    }

    /** Stops without calling the [finish] blocks. */
    fun cancel() {
        state = State.IDLE
        handler.removeCallbacks(tick)
    }

    private fun schedule(delay: Long) {
        nextTickAt = SystemClock.uptimeMillis() + delay
        handler.postDelayed(tick, delay)
    }
}
