package com.torbedor.app.track

import android.view.View
import org.json.JSONObject

/** The trackable of [view]; its events go to [callback] first. */
class ViewTrack(
    val view: View,
    private val callback: (ITrackable, String, JSONObject?) -> Boolean
) : IViewTrack {
    override fun onTrackEvent(trackable: ITrackable, event: String, params: JSONObject?): Boolean =
        callback(trackable, event, params)
}
