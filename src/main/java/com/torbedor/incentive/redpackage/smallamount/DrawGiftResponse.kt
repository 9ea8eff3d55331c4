/*
 * Draw-gift reply made of a numeric code and an optional DrawGiftBody payload.
 */
package com.torbedor.incentive.redpackage.smallamount

data class DrawGiftResponse(
    val code: Int = 0,
    val body: DrawGiftBody? = null
)
