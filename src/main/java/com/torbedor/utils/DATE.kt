package com.torbedor.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** Local-time date helpers. */
object DATE {
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /** Start of today (00:00:00.000) in epoch millis. */
    @JvmStatic
    fun getFixedDayBegin(): Long = dayBegin(Date())

    /** Number of calendar days between the two dates, never negative. */
    @JvmStatic
    fun betweenDay(a: Date, b: Date): Int {
        val diff = dayBegin(b) - dayBegin(a)
        // Rounding absorbs a 23h or 25h day at a DST switch.
        return abs(Math.round(diff.toDouble() / DAY_MS)).toInt()
    }

    /** Today as "yyyy-MM-dd". */
    @JvmStatic
    fun currDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun dayBegin(date: Date): Long =
        Calendar.getInstance().apply {
            time = date
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
}
