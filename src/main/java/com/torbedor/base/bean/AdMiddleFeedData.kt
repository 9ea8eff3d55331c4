/*
 * Carries an ad view as a feed VodItem with mutable display flags.
 */
package com.torbedor.base.bean

import android.view.View
import com.torbedor.app.vod.scene.api.VodItem
import java.util.UUID

data class AdMiddleFeedData(
    val adView: View,
    var hasExpose: Boolean = false,
    var isRewardVideo: Boolean = false,
    var isInterstitial: Boolean = false,
    var isPark: Boolean = false,
    var playId: Int = 0,
    var order: Float = 0f,
    var itemType: Int = 0,
    var itemSubType: String = "",
) : VodItem {
    /**
     * Declared in the body, so equals and hashCode ignore it, and copy draws a fresh one.
     */
    override val uuid: String = UUID.randomUUID().toString()
}
