/*
 * Tests DsPreRenderManager against a DsStrategyManager for page "feed" that holds sources a to e,
 * with b at index 1 playing. The manager learns indexes from the test's engine listener. It
 * reports each pre-render to a listener that appends "vid:ok" to a list, while work runs on the
 * manager's worker thread. One test checks which sources are pre-rendered and when engines are
 * released. The other blocks the worker to show that a duplicate request is merged.
 */
package com.torbedor.shortplay.player.preRender

import com.bytedance.playerkit.player.volcengine.daishu.preload.DsPrerenderListener
import com.bytedance.playerkit.player.volcengine.daishu.preload.DsStrategyManager
import com.ss.ttvideoengine.source.Source
import com.torbedor.app.net.idleUntil
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.preRender.DefaultEngineFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DsPreRenderManagerTest {

    private val vids = listOf("a", "b", "c", "d", "e")
    private val strategy = DsStrategyManager().apply {
        currentPage = "feed"
        source = vids.map(::source)
        playIndex = 1
        currentVid = "b"
    }
    /**
     * A CopyOnWriteArrayList is used because the listener may be called off the test thread while
     * the test reads the list.
     */
    private val results = CopyOnWriteArrayList<String>()
    private val listener = DsPrerenderListener { ok, vid -> results += "$vid:$ok" }
    private val manager = DsPreRenderManager(strategy, "feed").apply {
        init(object : DefaultEngineFactory.OnCreateEngineListener {
            // getIndex maps a vid to its place in vids, which is what the manager compares with
            // playIndex.
            override fun getIndex(vid: String) = vids.indexOf(vid)
        })
    }

    private fun source(vid: String) = object : Source {
        override fun vid() = vid
    }

    @Test
    fun onlyTheCurrentPagesNextSourcesArePreRendered() {
        // behind the playing one, too far ahead, or of another page: none
        manager.startPreRender(source("a"), listener)
        manager.startPreRender(source("e"), listener)
        DsPreRenderManager(strategy, "other").startPreRender(source("c"), listener)
        manager.startPreRender(source("c"), listener)
        manager.startPreRender(source("d"), listener)
        idleUntil { results.size == 2 }
        assertEquals(listOf("c:true", "d:true"), results)
        assertNotNull(manager.getPreRenderEngine("c"))
        assertNull(manager.getPreRenderEngine("a"))
        // The skipped source a is recorded as false in the strategy's renderSuccess.
        assertEquals(false, strategy.renderSuccess["a"])

        // once played on, an engine two places behind is let go
        strategy.currentVid = "e"
        strategy.playIndex = 4
        manager.startPreRender(source("e"), listener)
        // the worker lets the old engines go after it has started e's
        idleUntil { results.size == 3 && manager.getPreRenderEngine("c") == null }
        assertNotNull(manager.getPreRenderEngine("e"))

        manager.clear()
        assertNull(manager.getPreRenderEngine("e"))
    }

    @Test
    fun aSourceAskedForTwiceBeforeTheWorkerRunsIsPreRenderedOnce() {
        val gate = CountDownLatch(1)
        // The first task holds the worker on gate, so both requests for c are queued before either
        // runs.
        manager.runOnWorkThread { gate.await() }
        manager.startPreRender(source("c"), listener)
        manager.startPreRender(source("c"), listener)
        gate.countDown()
        val done = CountDownLatch(1)
        // A task queued after the others runs only once they have run, so done.await waits for the
        // queued pre-renders before results are checked.
        manager.runOnWorkThread { done.countDown() }
        done.await()
        assertEquals(listOf("c:true"), results)
    }
}
