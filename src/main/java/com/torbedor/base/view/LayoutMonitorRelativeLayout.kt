package com.torbedor.base.view

import android.content.Context
import android.os.SystemClock
import android.widget.RelativeLayout
import com.torbedor.utils.LOG

/** A RelativeLayout that logs how long each of its layout passes takes. */
class LayoutMonitorRelativeLayout(context: Context) : RelativeLayout(context) {
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val start = SystemClock.uptimeMillis()
        super.onLayout(changed, l, t, r, b)
        LOG.D(TAG, "onLayout changed=$changed took ${SystemClock.uptimeMillis() - start}ms")
    }

    private companion object {
        const val TAG = "LayoutMonitor"
    }
}
