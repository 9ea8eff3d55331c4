package com.torbedor.base.utils

import android.os.SystemClock
import android.view.View
import androidx.fragment.app.DialogFragment

object UiUtil {
    private const val SINGLE_CLICK_INTERVAL_MS = 500L

    fun isShowing(d: DialogFragment?): Boolean = d?.dialog?.isShowing == true

    /** Runs [block] on a click, but not again within half a second of the last run. */
    class SingleClick(private val block: () -> Unit) {
        private var lastRunAt = -SINGLE_CLICK_INTERVAL_MS

        operator fun invoke(v: View?) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastRunAt < SINGLE_CLICK_INTERVAL_MS) return
            lastRunAt = now
            block()
        }
    }
}
