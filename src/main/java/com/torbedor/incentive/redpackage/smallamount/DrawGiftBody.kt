/*
 * Gson model holding the optional gift_info list, null when absent.
 */
package com.torbedor.incentive.redpackage.smallamount

import com.google.gson.annotations.SerializedName

data class DrawGiftBody(
    @SerializedName("gift_info")
    val giftInfo: List<DrawGiftInfo>? = null
)
