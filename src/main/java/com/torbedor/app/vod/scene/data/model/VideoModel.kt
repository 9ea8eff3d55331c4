package com.torbedor.app.vod.scene.data.model

import com.bytedance.playerkit.player.source.MediaSource
import com.torbedor.app.vod.scene.api.VodItem
import java.util.UUID

/**
 * One playable episode of a feed.
 */
open class VideoModel : VodItem {
    var vid: String = ""
    var url: String = ""
    var desc: String? = null
    var sceneId: String? = null
    var duration: Long = 0
    var isDouYinVideo: Boolean = false
    var externalId: String? = null
    var videoAuthor: VideoAuthor? = null
    var collect: Collect? = null
    var collectionInfo: CollectionInfo? = null

    override val uuid: String = UUID.randomUUID().toString()
}

class VideoAuthor {
    var authorCode: String? = null
}

/** 是否已追剧 */
fun VideoModel.isCollected(): Boolean = collect?.status == true

/** Sets the state; a change of it moves a known count by one. */
fun VideoModel.setCollectStatus(status: Boolean) {
    val c = collect ?: Collect().also { collect = it }
    if (isCollected() != status) c.count = c.count?.plus(if (status) 1 else -1)
    c.status = status
}

/** Collect count as shown on the button; null when the count is unknown. */
fun VideoModel.getCollectCount(): String? = collect?.count?.toString()

/** The MediaSource extra holding the VideoModel it was made from. */
const val EXTRA_VIDEO_MODEL = "extra_video_model"

/** The episode as the player's source; [duration] is in seconds, the source's in ms. */
fun VideoModel.toMediaSource(enableContinuePlay: Boolean): MediaSource =
    MediaSource(vid, url, duration * 1000).apply {
        putExtra(EXTRA_VIDEO_MODEL, this@toMediaSource)
        isContinuePlay = enableContinuePlay
    }
