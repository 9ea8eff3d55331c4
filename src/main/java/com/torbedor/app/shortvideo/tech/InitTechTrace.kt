package com.torbedor.app.shortvideo.tech

import com.torbedor.app.analytics.SensorEventTracker
import org.json.JSONObject

/**
 * A cold start's timings, in ms from the application's attach: [splash] to the application's
 * onCreate, [index] to the main page's onCreate.
 */
class InitTechTrace(val splash: Long, val index: Long) {
    companion object {
        fun trace(t: InitTechTrace) {
            SensorEventTracker.trackEvent("tech_init_time", JSONObject().put("splash", t.splash).put("index", t.index))
        }
    }
}
