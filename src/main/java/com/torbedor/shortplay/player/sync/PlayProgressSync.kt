package com.torbedor.shortplay.player.sync

import com.torbedor.app.vod.scene.data.model.VideoModel

/**
 * Hands the episode being watched between the recommend feed and the episode player: the feed
 * leaves the item it opens the player with (pending), the player the one it plays (current), and
 * the feed marks when it took the player's episode over (feed sync).
 */
object PlayProgressSync {
    var pendingVideoItem: VideoModel? = null
        private set

    private var currentVideoItem: VideoModel? = null

    /** The feed took the player's episode over; the player unbinds its player when it stops. */
    var isFeedSync = false

    /** [isFeedSync] under the name the feed sets it by. */
    var feedSync: Boolean
        get() = isFeedSync
        @JvmName("setFeedSyncFlag")
        set(value) {
            isFeedSync = value
        }

    fun setPendingVideoItem(item: VideoModel) {
        pendingVideoItem = item
    }

    fun setCurrentVideoItem(item: VideoModel?) {
        currentVideoItem = item
    }

    fun getCurrentVideoItem(): VideoModel? = currentVideoItem
}
