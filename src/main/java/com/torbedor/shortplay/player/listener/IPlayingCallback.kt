package com.torbedor.shortplay.player.listener

import com.bytedance.playerkit.player.Player
import com.torbedor.app.vod.scene.data.model.VideoModel

/** A feed page hears of its player: start, first frame, progress, pause, stop, completion and errors (positions in ms). */
interface IPlayingCallback {
    fun onError(type: Int, msg: String, errCode: Int)
    fun onPausePlay(item: VideoModel?, progress: Long)
    fun onCompletion(item: VideoModel?, progress: Long)
    fun onFirstFramePrepare(item: VideoModel?)
    fun onProgress(item: VideoModel?, progress: Long)
    fun onReStartPlay(item: VideoModel?, player: Player?, progress: Long)
    fun onStartPlay(item: VideoModel?, progress: Long, duration: Long)
    fun onStopPlay(item: VideoModel?, progress: Long)
    fun onViewItemBind(item: VideoModel?)
}
