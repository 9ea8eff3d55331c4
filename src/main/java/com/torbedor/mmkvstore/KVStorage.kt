package com.torbedor.mmkvstore

import android.content.Context
import android.content.SharedPreferences

/**
 * Named key-value stores backed by SharedPreferences. Subclasses (e.g. `object AdLocalConfig :
 * KVStorage()`) call the companion members unqualified.
 */
open class KVStorage {

    companion object {
        @Volatile
        private var appContext: Context? = null

        /**
         * Must run before any other call, with any Context; its application context is kept.
         */
        @JvmStatic
        fun init(context: Context) {
            appContext = context.applicationContext ?: context
        }

        /** The store called name; created empty on first use. */
        @JvmStatic
        fun obtainSP(name: String): SharedPreferences {
            val ctx = checkNotNull(appContext) { "KVStorage.init(context) has not been called" }
            return ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun obtainEditor(name: String): SharedPreferences.Editor = obtainSP(name).edit()

        /**
         * Saves the editor's changes: sync true writes to disk before returning (commit), false
         * writes in the background (apply). Readers see the new values at once either way.
         */
        @JvmStatic
        fun doCommit(editor: SharedPreferences.Editor, sync: Boolean) {
            if (sync) editor.commit() else editor.apply()
        }
    }
}
