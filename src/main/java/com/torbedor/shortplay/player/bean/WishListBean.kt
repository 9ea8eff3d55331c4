package com.torbedor.shortplay.player.bean

/** A drama on the visitor's wish list. */
data class WishListBean(
    val id: Long = 0,
    val shortPlayName: String? = null,
    val coverUrl: String? = null,
    val collected: Boolean = false,
)
