/*
 * Drives the scene view's refresh layout through a failed refresh, a successful refresh and a
 * load-more that ends the data. It checks the error view, the refresh state and which listeners
 * ran. Traced here, finishLoad(false, true, false) after a refresh shows the error, and (true,
 * true, true) hides it and leaves load-more possible. After that load-more, finishLoad(true,
 * false, false) returns the state to None and refuses any further load-more.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.torbedor.app.shortvideo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShortVideoSceneViewTest {

    /**
     * One virtual second lets the layout's posted work and animations finish between steps.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun refreshAndLoadMoreFinishAsTheirResultsSay() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val scene = ShortVideoSceneView(activity)
        activity.setContentView(scene)
        val calls = mutableListOf<String>()
        scene.setOnRefreshListener { calls += "refresh" }
        scene.setOnLoadMoreListener { calls += "more" }
        val refresh = scene.smartRefreshLayout
        val errorView = scene.findViewById<View>(R.id.errorView)

        // autoRefresh calls the refresh listener; finishLoad then reports how that load ended.
        refresh.autoRefresh()
        idle()
        scene.finishLoad(false, true, false)
        idle()
        // a failed first load leaves nothing to show but the error
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(RefreshState.None, refresh.state)

        refresh.autoRefresh()
        idle()
        scene.finishLoad(true, true, true)
        idle()
        assertEquals(View.GONE, errorView.visibility)
        // Returns true because the successful refresh left load-more enabled.
        assertTrue(refresh.autoLoadMore())
        idle()
        scene.finishLoad(true, false, false)
        idle()
        assertEquals(RefreshState.None, refresh.state)
        // nothing more to load
        assertFalse(refresh.autoLoadMore())
        // Only three calls are recorded, because the refused load-more never reaches its listener.
        assertEquals(listOf("refresh", "refresh", "more"), calls)
    }
}
