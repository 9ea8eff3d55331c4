package com.torbedor.app.track

import org.json.JSONObject

/** Something tracking events come from; see [doTrackEvent]. */
interface ITrackable {
    /**
     * Sees each event of [trackable] before it is recorded and may add fields to params.
     * Returning true means the page fields are taken care of, and doTrackEvent adds none.
     */
    fun onTrackEvent(trackable: ITrackable, event: String, params: JSONObject?): Boolean
}

/** The trackable of a view, or of a page through its root view. */
interface IViewTrack : ITrackable
