package com.torbedor.eva.mine.cancel

import com.torbedor.eva.mine.cancel.callback.CancelCallback

/** The deregistration callbacks, by user id, until AccountOffNoticeActivity answers one. */
object CancelCallbacks {
    private val callbacks = HashMap<String, CancelCallback>()

    /** Registers [callback] for the deregistration of [userId], replacing an earlier one. */
    @JvmStatic
    fun register(userId: String, callback: CancelCallback) {
        callbacks[userId] = callback
    }

    /** The callback registered for [userId], now removed; null when there is none. */
    internal fun take(userId: String): CancelCallback? = callbacks.remove(userId)
}
