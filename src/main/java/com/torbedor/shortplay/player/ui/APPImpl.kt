package com.torbedor.shortplay.player.ui

/**
 * What the player pages share for the app's run: delivery (toufang) mode, the coin float's ring,
 * and the episodes shown, counted for the slide limit (played) and completed, as "playId_episodeId".
 */
object APPImpl {
    private val shownVideos = HashSet<String>()
    private val playedVideos = HashSet<String?>()
    private val completedVideos = HashSet<String>()
    private var coinFloatProgress: Float? = null

    var isInTouFangMode = false
        private set

    fun setInTouFangMode() {
        isInTouFangMode = true
    }

    fun clearInTouFangMode() {
        isInTouFangMode = false
    }

    fun getCoinFloatProgress(): Float? = coinFloatProgress

    fun setCoinFloatProgress(progress: Float) {
        coinFloatProgress = progress
    }

    fun getVideoCode(playId: String?, juJiId: String?): String = "${playId}_$juJiId"

    fun addShowVideo(code: String) {
        shownVideos += code
    }

    fun isPlayedVideo(vid: String?): Boolean = vid in playedVideos

    fun addPlayedVideo(vid: String?) {
        playedVideos += vid
    }

    fun addCompletedVideo(code: String) {
        completedVideos += code
    }

    fun isContainsVideo(code: String): Boolean = code in completedVideos
}
