package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import android.os.SystemClock
import com.torbedor.app.view.block.Block

/** A block whose actions (clicks) are run through [interceptor]. */
open class InterceptorBlock : Block() {
    private val lastRun = HashMap<String, Long>()

    /** Runs [action] unless an action under the same [key] ran less than 500 ms ago (a double tap). */
    fun interceptor(key: String, action: () -> Unit) {
        val now = SystemClock.uptimeMillis()
        val last = lastRun[key]
        if (last != null && now - last < 500) return
        lastRun[key] = now
        action()
    }
}
