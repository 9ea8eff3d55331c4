package com.torbedor.app.analytics

import com.torbedor.utils.LOG
import org.json.JSONObject

/**
 * Records analytics events. The analytics service is not part of this build: each event is
 * written to the log as one line, "<event> <props as JSON>", under the tag [TAG].
 */
object SensorEventTracker {
    const val TAG = "SensorEventTracker"

    fun trackEvent(event: String, props: JSONObject) {
        LOG.I(TAG, "$event $props")
    }

    /** Each event is written when it is tracked, so nothing is left waiting here. */
    fun flush() {
    }
}
