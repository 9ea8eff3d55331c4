package com.torbedor.eva.hoist.impl

import com.torbedor.app.analytics.SensorEventTracker
import com.torbedor.utils.LOG
import org.json.JSONObject

/** Tracks step [eventName] of [bean]'s delivery with its result, its error text and the raw answer. */
internal fun sendEvent(bean: HoistBean, eventName: String, errMsg: String, reqResult: String) {
    val props = JSONObject()
        .put("req_result", reqResult)
        .put("err_msg", errMsg)
        .put("play_id", bean.shortPlay?.id ?: bean.collection?.videoInfo?.video_code ?: "")
        .put("click_time", bean.devourInfo?.clickTime ?: "")
        .put("source", bean.devourInfo?.source ?: "")
        .put("base_info", HoistManager.baseInfo ?: "")
    SensorEventTracker.trackEvent(eventName, props)
}

/** Reports a delivery answer the app could not use, with the [url] asked (may be empty). */
internal fun reportCustomError(msg: String, url: String) {
    LOG.E("HoistManager", "$msg $url")
}
