package com.torbedor.base.utils

import com.torbedor.mmkvstore.KVStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Counters that start again from 0 each day (local date), e.g. how often a guide was shown today.
 */
object DailyCountUtil {
    private const val STORE = "daily_count"

    /** Today's count of [key]. */
    @Synchronized
    fun get(key: String): Int {
        val sp = KVStorage.obtainSP(STORE)
        return if (sp.getString(dayKey(key), null) == today()) sp.getInt(key, 0) else 0
    }

    @Synchronized
    fun increment(key: String) {
        val editor = KVStorage.obtainEditor(STORE).putString(dayKey(key), today()).putInt(key, get(key) + 1)
        KVStorage.doCommit(editor, false)
    }

    private fun dayKey(key: String) = "$key.day"

    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
}
