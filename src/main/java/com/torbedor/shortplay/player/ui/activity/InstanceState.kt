package com.torbedor.shortplay.player.ui.activity

import java.io.Serializable

/** Where the episode player was: drama [playId] at episode [sort], [position] ms in, opened on drama [originalId]. */
data class InstanceState(val playId: String, val sort: Int, val position: Long, val originalId: String) : Serializable
