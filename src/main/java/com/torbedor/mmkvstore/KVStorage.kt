package com.torbedor.mmkvstore

import android.content.SharedPreferences
import com.tencent.mmkv.MMKV

/**
 * Named key-value stores kept by MMKV. Subclasses (e.g. `object AdLocalConfig : KVStorage()`)
 * call the companion members unqualified.
 */
open class KVStorage {

    companion object {
        /** The store called name; created empty on first use. */
        @JvmStatic
        fun obtainSP(name: String): SharedPreferences = MMKV.mmkvWithID(name)

        @JvmStatic
        fun obtainEditor(name: String): SharedPreferences.Editor = obtainSP(name).edit()

        /**
         * Saves the editor's changes: sync true writes before returning (commit), false writes in
         * the background (apply). Readers see the new values at once either way.
         */
        @JvmStatic
        fun doCommit(editor: SharedPreferences.Editor, sync: Boolean) {
            if (sync) editor.commit() else editor.apply()
        }
    }
}
