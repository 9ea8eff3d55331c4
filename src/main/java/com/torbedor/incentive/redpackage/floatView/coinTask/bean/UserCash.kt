/*
 * Gson's SerializedName maps the withdraw_level and cash_balance keys onto camelCase properties,
 * which default to empty or zero.
 */
package com.torbedor.incentive.redpackage.floatView.coinTask.bean

import com.google.gson.annotations.SerializedName

data class UserCash(
    @SerializedName("withdraw_level")
    val withdrawLevel: String = "",
    @SerializedName("cash_balance")
    val cashBalance: Int = 0,
)
