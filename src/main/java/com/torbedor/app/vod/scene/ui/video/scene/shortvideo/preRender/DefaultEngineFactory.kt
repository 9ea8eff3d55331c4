package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.preRender

import com.ss.ttvideoengine.TTVideoEngine
import com.ss.ttvideoengine.preRender.EngineFactory
import com.ss.ttvideoengine.source.Source
import java.util.concurrent.ConcurrentHashMap

/** Makes one pre-render engine per vid and keeps it until it is taken out, dropped or cleared. */
class DefaultEngineFactory : EngineFactory {
    private val engines = ConcurrentHashMap<String, TTVideoEngine>()
    private var listener: OnCreateEngineListener? = null

    /** Where each vid is in the feed. */
    interface OnCreateEngineListener {
        fun getIndex(vid: String): Int
    }

    fun init(@Suppress("UNUSED_PARAMETER") context: Any?, listener: OnCreateEngineListener) {
        this.listener = listener
    }

    override fun createEngine(source: Source): TTVideoEngine = engines.getOrPut(source.vid()) { TTVideoEngine() }

    fun getEngine(vid: String): TTVideoEngine? = engines[vid]

    fun removeEngine(vid: String): TTVideoEngine? = engines.remove(vid)

    /** Releases the engines of vids the feed no longer has (index -1); [currentVid] is kept. */
    fun checkIndex(currentVid: String) {
        val listener = listener ?: return
        engines.keys.filter { it != currentVid && listener.getIndex(it) < 0 }.forEach { engines.remove(it)?.releaseAsync() }
    }

    fun clear() {
        engines.values.forEach { it.release() }
        engines.clear()
    }
}
