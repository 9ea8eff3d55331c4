package com.torbedor.app.device.api

import com.torbedor.utils.ContextUtils

/** The device as the app sees it. */
object Device {
    /** Display width in pixels from the app context's display metrics (it follows rotation). */
    val displayWidth: Int
        get() = ContextUtils.getContext().resources.displayMetrics.widthPixels
}

fun device(): Device = Device
