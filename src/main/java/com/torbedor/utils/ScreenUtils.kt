/*
 * Reads the pixel width and height from the given context's display metrics.
 */
package com.torbedor.utils

import android.content.Context

object ScreenUtils {
    @JvmStatic
    fun getScreenWidth(ctx: Context): Int = ctx.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(ctx: Context): Int = ctx.resources.displayMetrics.heightPixels
}
