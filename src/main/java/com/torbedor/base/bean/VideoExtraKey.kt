package com.torbedor.base.bean

import com.torbedor.app.vod.scene.data.model.Quality
import com.torbedor.app.vod.scene.data.model.VideoModel
import java.util.WeakHashMap

/**
 * What the player keeps about an episode beside its data: the clarity it plays at (and whether a
 * pre-render chose it), and how far it was watched.
 */
object VideoExtraKey {
    private val qualities = WeakHashMap<VideoModel, Pair<Quality, Boolean>>()

    /** The episode's play URLs by clarity ([Quality.value]); null when the server sent none. */
    fun getClarityMap(v: VideoModel): Map<Int, Clarity>? = (v as? ExternalVideoModel)?.clarity

    fun getCurQuality(v: VideoModel): Quality? = getCurQualityInfo(v)?.first

    /**
     * The clarity the episode plays at, and whether a pre-render (not the user) chose it; until one is
     * put, the clarity of the URL it came with, not the user's choice.
     */
    @Synchronized
    fun getCurQualityInfo(v: VideoModel): Pair<Quality, Boolean>? = qualities[v]
        ?: Quality.values().firstOrNull { getClarityMap(v)?.get(it.value)?.urlForPhone() == v.url }?.let { it to true }

    @Synchronized
    fun putCurQualityInfo(v: VideoModel, q: Quality, isPreload: Boolean) {
        qualities[v] = q to isPreload
    }

    /** Sets the clarity, keeping who chose it. */
    @Synchronized
    fun quality(v: VideoModel, q: Quality) {
        qualities[v] = q to (qualities[v]?.second ?: false)
    }

    /** Whether some clarity of [m] can be played on this phone. */
    fun containValidData(m: Map<Int, Clarity>): Boolean = m.values.any { it.urlForPhone() != null }

    /** Where the mini window left the episode (ms); null when it was not watched. */
    fun getMiniWinWatchProcess(v: VideoModel): Long? = v.getWatchProcess()

    /** How far the episode was watched (ms); null when it was not. */
    fun VideoModel.getWatchProcess(): Long? = (this as? ExternalVideoModel)?.watchProgress?.takeIf { it > 0 }
}

/** Picks an episode's play URL by clarity. */
object VideoModelExtend {
    /** The URL of clarity [q] in [m], else of the best clarity that can be played; null when none can. */
    fun getUrl(m: Map<Int, Clarity>, q: Quality?): Pair<Quality, String?>? {
        val playable = Quality.values().filter { m[it.value]?.urlForPhone() != null }
        val quality = playable.firstOrNull { it == q } ?: playable.lastOrNull() ?: return null
        return quality to m[quality.value]?.urlForPhone()
    }

    /** The URL of clarity [quality] in [m]: its H.265 one when [is265] and it has one. */
    fun requireUrl(is265: Boolean, quality: Int, m: Map<Int, Clarity>): String? = m[quality]?.urlForPhone(is265)
}
