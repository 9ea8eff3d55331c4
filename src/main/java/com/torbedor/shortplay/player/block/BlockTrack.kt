/*
 * Copies the page's drama and episode fields onto an event through putIfAbsent.
 */
package com.torbedor.shortplay.player.block

import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import org.json.JSONObject

/** Adds the drama and episode of [block]'s page to a tracking event. */
fun JSONObject.putVideoBaseInfo(block: Block): JSONObject = apply {
    // With no VideoModel on the page, the event is returned unchanged.
    val video = block.getData(VideoModel::class.java) ?: return@apply
    putIfAbsent("duanju_id", video.collectionInfo?.playId)
    putIfAbsent("duanju_name", video.collectionInfo?.playName)
    // Only an ExternalVideoModel carries juJiId. Other models give null.
    putIfAbsent("juji_id", (video as? ExternalVideoModel)?.juJiId)
    // The episode order is sent as text; order 3 gives "3".
    putIfAbsent("juji_name", video.collectionInfo?.order?.toString())
}
