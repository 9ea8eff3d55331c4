/*
 * Gson model of one drawn gift with its gift_type, integer amount and cash_balance, and decimal
 * rmb.
 */
package com.torbedor.incentive.redpackage.smallamount

import com.google.gson.annotations.SerializedName

data class DrawGiftInfo(
    @SerializedName("gift_type")
    val giftType: String = "",
    val amount: Int = 0,
    val rmb: Double = 0.0,
    @SerializedName("cash_balance")
    val cashBalance: Int = 0
)
