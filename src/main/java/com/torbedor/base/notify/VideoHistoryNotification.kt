package com.torbedor.base.notify

import com.torbedor.app.analytics.SensorEventTracker
import org.json.JSONObject

/** The notification that brings back a drama the user watched. */
object VideoHistoryNotification {
    private const val GO_BENEFIT_FLAG = "video_history_notification"

    /** The benefit-page source an intent from this notification carries. */
    fun pushClickGoBenefitFlag(): String = GO_BENEFIT_FLAG

    /** Records a click on the notification's [label] button. */
    fun trackHistoryNotifyClick(label: String) {
        SensorEventTracker.trackEvent("click_history_notification", JSONObject().put("content", label))
    }
}
