package com.torbedor.utils

import android.os.Handler
import android.os.Looper

/** Posts work to the current handler, which is the main-looper handler unless replaced. */
object HandlerUtil {
    @Volatile
    private var handler: Handler? = null

    @JvmStatic
    fun getCurrHandler(): Handler =
        handler ?: synchronized(this) {
            handler ?: Handler(Looper.getMainLooper()).also { handler = it }
        }

    @JvmStatic
    fun setCurrentHandler(h: Handler) {
        handler = h
    }

    @JvmStatic
    fun postDelay(delayMs: Long, block: () -> Unit) {
        getCurrHandler().postDelayed(Runnable { block() }, delayMs)
    }

    /** Runs [block] at once when already on the handler's thread, otherwise posts it. */
    @JvmStatic
    fun runOnUiThread(block: () -> Unit) {
        val h = getCurrHandler()
        if (Looper.myLooper() == h.looper) block() else h.post { block() }
    }
}
