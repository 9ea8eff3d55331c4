/*
 * Forwards a tracking event and its optional JSON parameters to the trackable's doTrackEvent
 * extension.
 */
package com.torbedor.incentive.redpackage.base.utils

import com.torbedor.app.track.ITrackable
import com.torbedor.app.track.doTrackEvent
import org.json.JSONObject

object TrackUtils {


    fun track(iTrackable: ITrackable, event: String, params: JSONObject?) {
        iTrackable.doTrackEvent(event, params)
    }

}
