package com.torbedor.incentive.redpackage.goldegg.utils

import android.app.Activity

/**
 * Screen measures the incentive floats lay themselves out by.
 */
object Util {
    /** Status bar height in px, 0 if the system defines none. */
    val statusBarHeight: Int
        get() = com.torbedor.utils.Util.getStatusBarHeight()

    /**
     * Navigation bar height in px from [activity]'s resources, for landscape when [isLandscape];
     * 0 without an activity or when the system defines none.
     */
    fun getNavigationBarHeight(activity: Activity?, isLandscape: Boolean): Int {
        val res = activity?.resources ?: return 0
        val name = if (isLandscape) "navigation_bar_height_landscape" else "navigation_bar_height"
        val id = res.getIdentifier(name, "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }
}
