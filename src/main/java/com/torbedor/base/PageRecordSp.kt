package com.torbedor.base

import android.content.Context
import android.content.SharedPreferences
import com.torbedor.utils.ContextUtils

/** Remembers which tab each page was last on, in the SharedPreferences file "page_record_sp". */
object PageRecordSp {
    private const val NAME = "page_record_sp"

    private fun sp(): SharedPreferences =
        ContextUtils.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun setInt(key: String, v: Int) {
        sp().edit().putInt(key, v).apply()
    }

    fun getInt(key: String, def: Int): Int = sp().getInt(key, def)
}
