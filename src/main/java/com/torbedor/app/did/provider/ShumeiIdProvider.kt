package com.torbedor.app.did.provider

import android.content.Context
import com.torbedor.utils.ContextUtils
import java.util.UUID

/**
 * The device id. The device-id SDK is not part of this build: the id is a random UUID made on
 * first use and kept in SharedPreferences, so it stays the same until the app's data is cleared.
 */
object ShumeiIdProvider {
    private const val PREFS = "did"
    private const val KEY_ID = "device_id"

    /** Null before ContextUtils.init(). */
    @Synchronized
    fun getIdOrNull(): String? {
        val context = try {
            ContextUtils.getContext()
        } catch (e: IllegalStateException) {
            return null
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).apply() }
    }
}
