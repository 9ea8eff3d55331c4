/*
 * Forwards each call to android.util.Log at the matching level: the capitalized functions log
 * under the caller's tag, the lower-case ones under the fixed tag "LOG". Every message goes
 * through toString, so a null message is logged as the text "null".
 */
package com.torbedor.utils

import android.util.Log

/** Thin wrapper over [android.util.Log]; a null message is logged as "null". */
object LOG {
    private const val TAG = "LOG"

    @JvmStatic
    fun D(tag: String, msg: String?) {
        Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun I(tag: String, msg: String?) {
        Log.i(tag, msg.toString())
    }

    @JvmStatic
    fun W(tag: String, msg: String?) {
        Log.w(tag, msg.toString())
    }

    @JvmStatic
    fun E(tag: String, msg: String?) {
        Log.e(tag, msg.toString())
    }

    @JvmStatic
    fun E(tag: String, msg: String?, t: Throwable?) {
        Log.e(tag, msg.toString(), t)
    }

    @JvmStatic
    fun e(msg: String?) {
        Log.e(TAG, msg.toString())
    }

    @JvmStatic
    fun e(t: Throwable) {
        // The throwable's message is the log text, so a throwable without a message is logged as
        // "null", followed by its stack trace.
        Log.e(TAG, t.message.toString(), t)
    }

    @JvmStatic
    fun e(msg: String?, t: Throwable?) {
        Log.e(TAG, msg.toString(), t)
    }

    @JvmStatic
    fun i(msg: String?) {
        Log.i(TAG, msg.toString())
    }
}
