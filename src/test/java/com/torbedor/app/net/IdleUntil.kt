package com.torbedor.app.net

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper's due tasks until [done], waiting for work on other threads (requests,
 * coroutines) for at most [timeoutMs]; the main looper's clock does not move.
 */
fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}
