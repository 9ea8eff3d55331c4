package com.torbedor.ui.widget.magicindicator.buildins

import android.content.Context

object UIUtil {
    /** dp converted to pixels with ctx's display density, rounded to the nearest pixel. */
    @JvmStatic
    fun dip2px(ctx: Context, dp: Double): Int =
        (dp * ctx.resources.displayMetrics.density + 0.5).toInt()
}
