package com.torbedor.shortplay.sls

import android.os.SystemClock
import androidx.fragment.app.Fragment
import com.bytedance.playerkit.utils.event.Event
import com.ss.ttvideoengine.TTVideoEngine
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoSceneView
import com.torbedor.shortplay.player.player.PageNameHelper
import com.torbedor.utils.LOG

/**
 * The tech log of a feed page's playback: for each play of an episode, the time to its first frame,
 * whether a ready engine rendered it, its buffering (count and time) and how it ended, written as
 * one line when the play ends.
 */
class PlayerTechTrace(private val sceneView: ShortVideoSceneView, private val fragment: Fragment) {
    private var startAt = 0L
    private var firstFrameMs = -1L
    private var preRendered = false
    private var buffering = 0
    private var bufferStartAt = 0L
    private var bufferMs = 0L

    fun start() {
        startAt = SystemClock.elapsedRealtime()
        firstFrameMs = -1
        preRendered = false
        buffering = 0
        bufferMs = 0
    }

    fun videoRenderStart(engine: TTVideoEngine?) {
        if (startAt > 0 && firstFrameMs < 0) firstFrameMs = SystemClock.elapsedRealtime() - startAt
        preRendered = engine != null
    }

    fun bufferingStart(event: Event?) {
        buffering++
        bufferStartAt = SystemClock.elapsedRealtime()
    }

    fun bufferingEnd(event: Event?) {
        if (bufferStartAt > 0) bufferMs += SystemClock.elapsedRealtime() - bufferStartAt
        bufferStartAt = 0
    }

    fun cacheUpdate(event: Event?) = LOG.D(TAG, "cache ${event?.code()}")

    fun startBack(event: Event?) = LOG.D(TAG, "start back ${event?.code()}")

    fun pause() = end("pause", -1)

    /** The user left the episode after [stayTime] ms. */
    fun pause(engine: TTVideoEngine?, stayTime: Long) = end("leave", stayTime)

    fun completed(event: Event?) = end("completed", -1)

    fun stopped(event: Event?) = end("stopped", -1)

    fun release(event: Event?) = end("release", -1)

    fun released(event: Event?) = end("released", -1)

    fun error(event: Event?) = end("error ${event?.code()}", -1)

    private fun end(how: String, stayTime: Long) {
        if (startAt == 0L) return
        val vid = sceneView.pageView().currentChildManager?.getData(VideoModel::class.java)?.vid
        LOG.I(TAG, "${PageNameHelper.pageName(fragment)} vid=$vid end=$how firstFrame=${firstFrameMs}ms preRendered=$preRendered " +
            "buffering=$buffering/${bufferMs}ms stay=${stayTime}ms")
        startAt = 0
    }

    private companion object {
        const val TAG = "play_tech"
    }
}
