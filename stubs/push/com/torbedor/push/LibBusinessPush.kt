// Stand-in for the push module's entry (com.torbedor.push.LibBusinessPush). The push service is
// not rebuilt: init() only records that registration was asked for; the log calls go to logcat.
package com.torbedor.push

import android.util.Log

object LibBusinessPush {
    private const val TAG = "push"

    /** True once init() has run. */
    var isInited = false
        private set

    fun init() {
        isInited = true
        Log.i(TAG, "push registration requested (no push service here)")
    }

    fun logE(msg: String) {
        Log.e(TAG, msg)
    }

    fun logI(msg: String) {
        Log.i(TAG, msg)
    }
}
