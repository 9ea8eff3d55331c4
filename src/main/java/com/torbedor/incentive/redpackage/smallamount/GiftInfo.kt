/*
 * Gift type string and integer amount, defaulting to empty and zero.
 */
package com.torbedor.incentive.redpackage.smallamount

data class GiftInfo(
    val type: String = "",
    val amount: Int = 0
)
