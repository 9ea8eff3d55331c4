package com.torbedor.app.track

import android.view.View
import org.json.JSONObject

/**
 * The trackable of a page ([trackable], shown in [rootView]). Its events go to [callback] first;
 * the page fields come from [trackable] when it is an [ITrackPage].
 */
class PageTrack(
    val trackable: ITrackable,
    val rootView: View,
    private val callback: (ITrackable, String, JSONObject?) -> Boolean
) : IViewTrack {
    override fun onTrackEvent(trackable: ITrackable, event: String, params: JSONObject?): Boolean =
        callback(trackable, event, params)
}
