package com.torbedor.app.shortvideo.event

import com.torbedor.app.analytics.SensorEventTracker
import com.torbedor.eva.hoist.api.IHoistProvider
import org.json.JSONObject

/**
 * Reports the stages of a paid-ad (TF) delivery user's start: 1 visitor id, 2 account change,
 * 5 main page shown; each goes out with the delivery's id.
 */
object TFReporter {
    fun report(stage: Int) {
        val props = JSONObject().put("stage", stage).put("toufang_id", IHoistProvider.insOrNull()?.getToufangId().orEmpty())
        SensorEventTracker.trackEvent("tf_report", props)
    }
}
