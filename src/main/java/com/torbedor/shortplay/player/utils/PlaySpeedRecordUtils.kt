package com.torbedor.shortplay.player.utils

/** The play speed the user chose last, kept for the next episode and page. */
object PlaySpeedRecordUtils {
    var currentSpeed: Float = 1f
}
