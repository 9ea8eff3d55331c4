package com.torbedor.app.vod.scene.data.model

/**
 * Video clarity; [value] keys an episode's clarity map, [descP] is what the user reads.
 */
enum class Quality(val value: Int, val descP: String) {
    P540(540, "540P"),
    P720(720, "720P"),
    P1080(1080, "1080P"),
}

sealed class QualityChangeStatus {
    /** A clarity switch of the playing episode, from raw to target. */
    class Start : QualityChangeStatus() {
        var rawQuality: Int = 0
        var rawUrl: String? = null
        var targetQuality: Int = 0
        var targetUrl: String? = null
        var playerCurrentPosition: Long = 0
        var tipToUserMsg: String = ""
        var theaterId: String = ""
        var videoId: String? = null
        var videoContinuePlay: Boolean = false
    }
}
