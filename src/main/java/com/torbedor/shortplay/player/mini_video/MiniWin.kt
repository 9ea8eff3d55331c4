package com.torbedor.shortplay.player.mini_video

import com.bytedance.playerkit.player.playback.VideoView
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.utils.LOG
import java.lang.ref.WeakReference

/**
 * Playing on from the mini window: the episode player binds the page that shows the window's
 * episode, and when the player comes back ([actContinueByMiniWin]) that page seeks to where the
 * window had got to.
 */
object MiniWin {
    private const val TAG = "MiniWin"
    private var bound: Pair<WeakReference<VideoView>, WeakReference<VideoModel>>? = null

    fun logD(msg: String) = LOG.D(TAG, msg)
    fun logI(msg: String) = LOG.I(TAG, msg)
    fun logW(msg: String) = LOG.W(TAG, msg)
    fun logE(msg: String) = LOG.E(TAG, msg)

    fun actContinueByMiniWin(view: WeakReference<VideoView>, model: WeakReference<VideoModel>) {
        bound = view to model
    }

    /** Seeks the bound page to its episode's watch progress, once. */
    fun actContinueByMiniWin() {
        val (view, model) = bound ?: return
        bound = null
        val progress = (model.get() as? ExternalVideoModel)?.watchProgress ?: return
        val player = view.get()?.player() ?: return
        if (progress > 0) player.seekTo(progress).also { logD("mini window: seek to $progress") }
    }
}
