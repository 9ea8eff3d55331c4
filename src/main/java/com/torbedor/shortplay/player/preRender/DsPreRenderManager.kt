/*
 * Pre-renders videos near the playing position for one page, using the playlist state held by
 * DsStrategyManager. startPreRender filters each source by page and distance from the play index.
 * startPreRenderInner then builds one PreRenderController per vid on a single background thread
 * and keeps it in sControllers. Controller callbacks report to the caller's listener and record
 * the outcome in manager.renderSuccess. After each start, it drops controllers that fall behind
 * the current video or run too far ahead. init must be called first, and clear stops everything.
 */
package com.torbedor.shortplay.player.preRender

import android.util.Log

import com.bytedance.playerkit.player.volcengine.daishu.preload.DsPrerenderListener
import com.bytedance.playerkit.player.volcengine.daishu.preload.DsStrategyManager
import com.bytedance.playerkit.player.volcengine.preload.MyStrategyManager
import com.ss.ttvideoengine.TTVideoEngine
import com.ss.ttvideoengine.preRender.PreRenderController
import com.ss.ttvideoengine.preRender.PreRenderListener
import com.ss.ttvideoengine.source.Source
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.preRender.DefaultEngineFactory

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class DsPreRenderManager(internal var manager: DsStrategyManager, var pageName: String) {

    /**
     * Builds and holds the pre-rendered engines by vid. Controllers render into it, and the player
     * takes finished engines out through getPreRenderEngine or removeRenderEngine.
     */
    internal var sEngineFactory: DefaultEngineFactory? = DefaultEngineFactory()

    /**
     * A concurrent map because startPreRenderInner and stop read it on the caller's thread while
     * tasks write it on the executor thread.
     */
    private val sControllers = ConcurrentHashMap<String, PreRenderController>()

    /**
     * Created lazily by runOnWorkThread. clear shuts it down and nulls it, so the next task starts
     * a fresh thread.
     */
    var mExecutor: ScheduledExecutorService? = null



    /**
     * Synchronized with runOnWorkThread, so a task is never handed to the executor while this
     * method shuts it down and replaces it.
     */
    @Synchronized
    fun clear() {
        mExecutor?.shutdown()
        mExecutor = null
        manager.renderSuccess.clear()
        if (sEngineFactory != null) {
            sEngineFactory!!.clear()
        }
        for (controller in sControllers.values) {
            controller.stop()
        }
        sControllers.clear()
    }
    /**
     * Leaves the engine in the factory. renderSuccess records true only when an engine for the vid
     * was ready.
     */
    fun getPreRenderEngine(vid: String): TTVideoEngine? {
        val engine = sEngineFactory!!.getEngine(vid)
        if (engine != null) {
            manager.renderSuccess[vid] = true
        } else {
            manager.renderSuccess[vid] = false
        }
        return engine
    }
    var onCreateEngine: DefaultEngineFactory.OnCreateEngineListener? =null

    /**
     * The listener is kept for getIndex during pruning. Without it, every index reads 0 and
     * neither prune branch removes anything.
     */
    fun init(onCreateEngine: DefaultEngineFactory.OnCreateEngineListener) {
        sEngineFactory!!.init(null, onCreateEngine)
        this.onCreateEngine = onCreateEngine
    }
    /**
     * Stops and forgets the vid's controller, then takes its engine out of the factory.
     * renderSuccess records whether an engine was there.
     */
    fun removeRenderEngine(vid: String): TTVideoEngine? {
        val controller = sControllers.remove(vid)
        if (controller != null) {
            controller.stop()
        }
        val engine = sEngineFactory?.removeEngine(vid)
        if (engine != null) {
            manager.renderSuccess[vid] = true
        } else {
            manager.renderSuccess[vid] = false
        }
        return engine
    }


    /**
     * A single thread runs tasks in submission order, so controllers are created and pruned one at
     * a time.
     */
    @Synchronized
    fun runOnWorkThread(task: Runnable?) {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor()
        }
        mExecutor!!.execute(task)
    }



    fun startPreRender(source: Source, listener: DsPrerenderListener?) {
        if(!pageName.equals(manager.currentPage)){
            return
        }
        if(manager.source==null){
            return
        }
        // Example: with playIndex 5 and renderCount 2, sourceIndex 7 passes and 8 is rejected.
        // sourceIndex 4 passes only when isRenderPrevious is set.
        var playIndex = manager.playIndex
        val sourceIndex = manager.getSourceIndex(source.vid(), pageName)

        if (sourceIndex == -1) {//未在配置中
            return
        }

        if (!MyStrategyManager.isRenderPrevious && playIndex - sourceIndex > 0) {
            return
        }

        if (Math.abs(playIndex - sourceIndex) > MyStrategyManager.renderCount) {//不需要预渲染
            return
        }
        startPreRenderInner(source, listener)
    }

    fun startPreRenderInner(source: Source, listener: DsPrerenderListener?) {
        // This is the current video's index, read on the caller's thread before queuing. Pruning
        // below uses it to drop controllers more than 3 positions ahead.
        val sourceIndex = manager.getSourceIndex(manager.currentVid,pageName)
        // Skips vids that already have a controller without queuing a task.
        if (sControllers.containsKey(source.vid())) {
            return
        }
        runOnWorkThread(Runnable {
            // A task queued earlier for the same vid may have started its controller meanwhile.
            if (sControllers.containsKey(source.vid())) return@Runnable
            val controller = PreRenderController(sEngineFactory!!)
            controller.setListener(object : PreRenderListener {
                override fun onPreRenderStart(engine: TTVideoEngine?, source: Source?) {
                }

                // The engine stays in the factory so getPreRenderEngine can hand it to the player.
                override fun onPreRenderSuccess(engine: TTVideoEngine?, source: Source?) {
                    source?.let {
                        listener?.onResult(true, it.vid())
                        manager.renderSuccess[source.vid()] = true
                    }

                }

                // Releases the engine, removes it from the factory, stops the controller and
                // records false. This leaves no entry for the vid, so a later startPreRender can
                // try it again.
                override fun onPreRenderError(engine: TTVideoEngine?, source: Source?, error: Int, errorMsg: com.ss.ttvideoengine.utils.Error?) {
                    engine?.release()
                    source?.let {
                        listener?.onResult(false, it.vid())
                        sEngineFactory!!.removeEngine(it.vid())
                        stop(it)
                        manager.renderSuccess[it.vid()] = false
                    }
                }
            })
            controller.setSource(source)
            controller.start()
            Log.e("heyan_items", "sControllers heyanadd :" + source.vid())
            sControllers.put(source.vid(), controller)

            sEngineFactory?.checkIndex(manager.currentVid)


            // Removing while iterating is allowed on a ConcurrentHashMap. Example: with current
            // index 6, an entry at index 4 is dropped (6 > 5) and one at 5 is kept. With
            // sourceIndex 6, an entry at 10 is dropped (distance 4 > 3) and one at 9 is kept.
            for (entry in sControllers.entries) {
                val index = onCreateEngine?.getIndex(entry.key) ?: 0
                val currentIndex = onCreateEngine?.getIndex(manager.currentVid) ?: 0
                if (currentIndex > index + 1) {
                    val engine = removeRenderEngine(entry.key)
                    engine?.releaseAsync()
                    val controller = sControllers.remove(entry.key)
                    controller?.stop()
                } else if (sourceIndex < index) {
                    if (Math.abs(index - sourceIndex) > 3) {
                        val engine = removeRenderEngine(entry.key)
                        engine?.releaseAsync()
                        val controller = sControllers.remove(entry.key)
                        controller?.stop()
                    }
                }
            }
        })
    }

    /**
     * Stops the controller only. Any engine it produced stays in the factory.
     */
    fun stop(source: Source) {
        val controller = sControllers.remove(source.vid())
        if (controller != null) {
            controller.stop()
        }
    }

}
