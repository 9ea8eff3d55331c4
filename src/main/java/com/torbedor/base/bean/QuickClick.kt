package com.torbedor.base.bean

import android.os.SystemClock

private const val QUICK_CLICK_INTERVAL_MS = 500L

private var lastQuickClickAt = -QUICK_CLICK_INTERVAL_MS

/** Runs [action] unless another click came through here less than half a second ago. */
fun quickClickIntercept(action: () -> Unit) {
    val now = SystemClock.elapsedRealtime()
    if (now - lastQuickClickAt < QUICK_CLICK_INTERVAL_MS) return
    lastQuickClickAt = now
    action()
}
