package com.torbedor.shortplay.player

import android.view.View
import com.torbedor.app.view.block.BlockManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayTimeManagerTest {
    private val page = BlockManager.of(View(RuntimeEnvironment.getApplication()), null)
    private val requests = mutableListOf<String>().also { list ->
        page.getObservable(PlayTimeManager.REQUEST_ANCHOR_AD_EVENT, String::class.java).subscribe { list += it }
    }
    private val manager = PlayTimeManager()

    private fun play(episode: String, vararg positions: Long, scene: Int = 1) =
        positions.forEach { manager.onPlaybackProgress(episode, it, page, scene) }

    @Test
    fun watchedTimeAsksForTheAnchorAdOncePerEpisode() {
        // other scenes are not counted; the first position is only where counting starts
        play("a", 1000, 1500, scene = 3)
        assertEquals(0, manager.getPlayTime("a"))
        play("a", 1000, 1500, 2000)
        // a seek forward and a rewind add nothing
        play("a", 9000, 8000, 8500)
        assertEquals(1500, manager.getPlayTime("a"))
        // no wait is known yet: no request
        assertEquals(emptyList<String>(), requests)

        // the ad's wait comes once the episode is already past it: the request goes at once
        manager.setWaitSec(1)
        assertEquals(listOf("a"), requests)
        play("a", 9000, 9500)
        assertEquals(listOf("a"), requests)

        play("b", 100, 600, 1100)
        assertEquals(listOf("a", "b"), requests)

        // a stopped episode starts counting afresh from where it is played again
        manager.onPlaybackStop("b")
        play("b", 5000, 5500)
        assertEquals(1500, manager.getPlayTime("b"))
    }
}
