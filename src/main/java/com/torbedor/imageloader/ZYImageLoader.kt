package com.torbedor.imageloader

import android.app.Activity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

object ZYImageLoader {
    /**
     * Loads url into Glide's caches with corners rounded to radiusPx, so a later load with the
     * same transformation shows at once. Does nothing for a null or empty url; radiusPx <= 0
     * preloads without rounding. Callable from any thread.
     */
    fun preloadRoundImage(activity: Activity, url: String?, radiusPx: Int) {
        if (url.isNullOrEmpty()) return
        // The application context: on a background thread Glide would use it for an activity anyway.
        val request = Glide.with(activity.applicationContext).load(url)
        if (radiusPx > 0) request.transform(RoundedCorners(radiusPx)).preload() else request.preload()
    }
}
