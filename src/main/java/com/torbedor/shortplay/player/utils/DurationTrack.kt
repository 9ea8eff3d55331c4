package com.torbedor.shortplay.player.utils

import com.torbedor.app.track.ITrackable
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.shortplay.player.ui.Const
import org.json.JSONObject

/**
 * Times the watching of one episode in stints: from [start] or [resume] to [pause] or [stop], each
 * goes to the listener as (start, end, the episode's play time so far, its id, whether it ended).
 */
class DurationTrack {
    private var listener: ((start: Long, end: Long, playTime: Long, id: String?, isFinish: Boolean) -> Unit)? = null
    private var id: String? = null
    private var stintStart = 0L
    private var playTime = 0L

    fun setOnTrackListener(listener: (start: Long, end: Long, playTime: Long, id: String?, isFinish: Boolean) -> Unit) {
        this.listener = listener
    }

    /** Starts timing episode [id] afresh. */
    fun start(id: String?) {
        this.id = id
        playTime = 0
        stintStart = System.currentTimeMillis()
    }

    fun resume() {
        if (stintStart == 0L) stintStart = System.currentTimeMillis()
    }

    fun pause() = end(false)

    fun stop(isFinish: Boolean) = end(isFinish)

    /** The episode's play time so far, ms. */
    fun getPlayTime(): Long = playTime + if (stintStart == 0L) 0 else System.currentTimeMillis() - stintStart

    private fun end(isFinish: Boolean) {
        val start = stintStart
        if (start == 0L) return
        val end = System.currentTimeMillis()
        playTime += end - start
        stintStart = 0
        listener?.invoke(start, end, playTime, id, isFinish)
    }
}

/** Tracks a stint of watching [item], from [start] to [end] ms, on page [page]. */
fun DurationTrack.track(page: ITrackable, item: VideoModel?, start: Long, end: Long, isFinish: Boolean, fromScene: String) {
    TrackUtils.track(page, Const.EVENT_PLAY_TIME, JSONObject().apply {
        putIfAbsent(Const.START_TIME, start)
        putIfAbsent(Const.END_TIME, end)
        putIfAbsent(Const.STAY_TIME, end - start)
        putIfAbsent("duanju_id", item?.collectionInfo?.playId)
        putIfAbsent("duanju_name", item?.collectionInfo?.playName)
        putIfAbsent("juji_id", (item as? ExternalVideoModel)?.juJiId)
        putIfAbsent("juji_name", item?.collectionInfo?.order?.toString())
        putIfAbsent("is_finish", isFinish)
        putIfAbsent("accessplay_source", fromScene)
    })
}
