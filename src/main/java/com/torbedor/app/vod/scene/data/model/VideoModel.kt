package com.torbedor.app.vod.scene.data.model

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

fun VideoModel.setCollectStatus(status: Boolean) {
    val c = collect ?: Collect().also { collect = it }
    c.status = status
}

/** Collect count as shown on the button; null when the count is unknown. */
fun VideoModel.getCollectCount(): String? = collect?.count?.toString()
