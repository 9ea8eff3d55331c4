package com.torbedor.shortplay.player.utils

import com.torbedor.mmkvstore.KVStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Times watching for the watch-time tasks: each stint, from [start] to [pause], [stop] or
 * [uploadDuration], goes to the listener as (start, end, duration) in ms, and adds to today's
 * total, kept across starts of the app.
 */
class DurationTimer {
    private var listener: ((start: Long, time: Long, duration: Long) -> Unit)? = null
    private var startTime = 0L

    fun setOnTrackTimeListener(listener: (start: Long, time: Long, duration: Long) -> Unit) {
        this.listener = listener
    }

    /** When the running stint began; 0 when none runs. */
    fun getStartTime(): Long = startTime

    fun start() {
        if (startTime == 0L) startTime = System.currentTimeMillis()
    }

    fun pause() = report(0, false)

    fun stop() = report(0, false)

    /** Reports the stint so far, plus [buffer] ms, and goes on timing. */
    fun uploadDuration(buffer: Long) = report(buffer, true)

    /** Today's watch time, the running stint included. */
    fun getTodayDuration(): Long = kept() + if (startTime == 0L) 0 else System.currentTimeMillis() - startTime

    private fun report(buffer: Long, goOn: Boolean) {
        val start = startTime
        if (start == 0L) return
        val end = System.currentTimeMillis()
        val duration = end - start + buffer
        val sp = KVStorage.obtainEditor(STORE).putString(KEY_DAY, today()).putLong(KEY_TIME, kept() + duration)
        KVStorage.doCommit(sp, false)
        startTime = if (goOn) end else 0
        listener?.invoke(start, end, duration)
    }

    private fun kept(): Long {
        val sp = KVStorage.obtainSP(STORE)
        return if (sp.getString(KEY_DAY, null) == today()) sp.getLong(KEY_TIME, 0) else 0
    }

    private companion object {
        const val STORE = "duration_timer"
        const val KEY_DAY = "day"
        const val KEY_TIME = "today_duration"

        fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    }
}
