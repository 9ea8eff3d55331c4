package com.torbedor.utils

import android.content.res.Resources

object Util {
    /** Status bar height in px from the system dimen, 0 if it is not defined. */
    @JvmStatic
    fun getStatusBarHeight(): Int {
        val res = Resources.getSystem()
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }

    /** dp to px, rounded. */
    @JvmStatic
    fun dipToPixel2(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
