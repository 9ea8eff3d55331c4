package com.torbedor.app.track

import com.torbedor.app.analytics.SensorEventTracker
import org.json.JSONObject

/**
 * Tracks [eventId] from this trackable. onTrackEvent sees the event first; unless it returns
 * true, the page's name and type go in as "page" and "page_type" when this is an [ITrackPage] or
 * a [PageTrack] of one. Fields already in params are kept. Then [SensorEventTracker] records it.
 */
fun ITrackable.doTrackEvent(eventId: String, params: JSONObject?) {
    val handled = onTrackEvent(this, eventId, params)
    val props = params ?: JSONObject()
    if (!handled) {
        val page = this as? ITrackPage ?: (this as? PageTrack)?.trackable as? ITrackPage
        if (page != null) {
            props.putIfAbsent("page", page.pageName)
            props.putIfAbsent("page_type", page.pageType)
        }
    }
    SensorEventTracker.trackEvent(eventId, props)
}

/** Puts value under key unless the key is there already; a null value is left out. */
fun JSONObject.putIfAbsent(key: String, value: Any?) {
    if (value != null && !has(key)) put(key, value)
}

/** [putIfAbsent] on json, for callers that pass the object. */
@JvmName("putIfAbsentTo")
fun putIfAbsent(json: JSONObject, key: String, value: Any?) = json.putIfAbsent(key, value)
