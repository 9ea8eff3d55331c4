/*
 * Immutable record of one play and its first episode; every field has a default, so
 * HoistVideoData() is empty and firstEpisodeOrder starts at 1.
 */
package com.torbedor.eva.hoist.api

data class HoistVideoData(
    val playId: String = "",
    val playName: String = "",
    val playCover: String = "",

    val firstEpisodeId: String = "",
    val firstEpisodeOrder: Int = 1,
    val firstEpisodeDuration: Int = 0,
    val firstEpisodeUrl: String = "",

    val sourceType: Int = 0,
    val clickTime: String = "",
    val totalEpisodeCount: Int = 0
)
