package com.torbedor.app.vod.scene.utils

import com.torbedor.utils.extension.dpToPx

/** Sizes in px. */
object DPs {
    val dp8 = 8.dpToPx().toInt()
}
