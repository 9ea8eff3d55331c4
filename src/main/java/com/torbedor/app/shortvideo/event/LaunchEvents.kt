package com.torbedor.app.shortvideo.event

import com.torbedor.app.analytics.SensorEventTracker
import com.torbedor.push.push.model.PushData
import org.json.JSONObject

/**
 * Tracks the app's launch: [type] "cold" or "hot", [source] what opened it ("icon", "push"); a
 * push launch names its message.
 */
fun sendLaunchEvent(type: String, source: String, pushData: (() -> PushData?)? = null) {
    val props = JSONObject().put("type", type).put("source", source)
    pushData?.invoke()?.let { props.put("push", it.toString()) }
    SensorEventTracker.trackEvent("app_launch", props)
}

/** Tracks the app becoming active, as [sendLaunchEvent] does its launch. */
fun sendActiveEvent(type: String, source: String) {
    SensorEventTracker.trackEvent("app_active", JSONObject().put("type", type).put("source", source))
}
