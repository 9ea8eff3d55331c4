/*
 * Reads and writes booleans in a private preferences file that is fetched through ContextUtils on
 * every call, so ContextUtils.init must run first. Writes use apply, which saves to disk
 * asynchronously.
 */
package com.torbedor.utils.config

import android.content.Context
import android.content.SharedPreferences
import com.torbedor.utils.ContextUtils

/** App-wide switches on the SharedPreferences file "common_config". */
object CommonConfig {
    private const val NAME = "common_config"

    private fun sp(): SharedPreferences =
        ContextUtils.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun setBoolean(key: String, v: Boolean) {
        sp().edit().putBoolean(key, v).apply()
    }

    @JvmStatic
    fun getBoolean(key: String, def: Boolean): Boolean = sp().getBoolean(key, def)
}
