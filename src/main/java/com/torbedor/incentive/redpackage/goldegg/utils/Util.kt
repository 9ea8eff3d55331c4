package com.torbedor.incentive.redpackage.goldegg.utils

import android.app.Activity
import android.os.Bundle
import com.google.gson.Gson
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.GiftInfo
import com.torbedor.utils.db.SPHelperTemp

/**
 * Screen measures the incentive floats lay themselves out by, the gift of a reward ad's reply,
 * and the count of cold launches.
 */
object Util {
    private const val KEY_COLD_LAUNCH_COUNT = "cold_launch_count"

    /** Status bar height in px, 0 if the system defines none. */
    fun getStatusBarHeight(): Int = com.torbedor.utils.Util.getStatusBarHeight()

    val statusBarHeight: Int @JvmName("statusBarHeight") get() = getStatusBarHeight()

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

    /** The gift a reward ad's [reply] carries as JSON under "gift_info", or null without one. */
    fun string2GiftInfo(reply: Bundle): GiftInfo? =
        reply.getString("gift_info")?.let { runCatching { Gson().fromJson(it, GiftInfo::class.java) }.getOrNull() }

    /** Counts one more cold launch of the app. */
    fun addColdLaunchCount() {
        val sp = SPHelperTemp.getInstance()
        sp.setInt(KEY_COLD_LAUNCH_COUNT, sp.getInt(KEY_COLD_LAUNCH_COUNT, 0) + 1)
    }
}
