package com.torbedor.incentive.redpackage.goldegg.utils

import com.torbedor.utils.ContextUtils

/** The app's resources without a context at hand. */
object ResourceUtil {
    fun getString(resId: Int): String = ContextUtils.getContext().getString(resId)
}
