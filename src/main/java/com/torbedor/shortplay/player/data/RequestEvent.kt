package com.torbedor.shortplay.player.data

import com.torbedor.app.vod.scene.data.model.VideoModel

/** A feed request's state, as the feed pages show it. */
sealed class RequestEvent {
    object Loading : RequestEvent()

    /** [hasNext]: the request brought items, so more may follow. */
    class Success(val isRefresh: Boolean, val hasNext: Boolean, val videoModels: List<VideoModel>?) : RequestEvent()

    /** [code]: the HTTP status or the envelope's code (1001005: nothing more), -1 when there is none. */
    class Error(val isRefresh: Boolean, val code: Int, val msg: String, val e: Exception?) : RequestEvent()
}
