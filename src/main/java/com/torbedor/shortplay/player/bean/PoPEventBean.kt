package com.torbedor.shortplay.player.bean

/** A tracking event of a float's pop window, for the page to send with its own fields. */
class PoPEventBean(
    val eventName: String,
    val content: String?,
    val position: String?,
    val windowName: String?,
    val showAccount: String?,
    val positionIsPage: Boolean?,
)
