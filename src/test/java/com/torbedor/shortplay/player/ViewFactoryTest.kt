/*
 * Builds the short-feed root view from ViewFactory inside a Robolectric activity, binds its scene
 * view's page to a RecommendFeedViewModel, and checks that a pull-down refresh fills the pages and
 * starts playback. The order of setup matters. MMKV and VodSdk are initialized before the view is
 * built. The page gets a VideoModel delegate before it is bound to the feed. The refresh and
 * load-more listeners are set before autoRefresh starts the first load. Last, it checks the
 * offline layer inside the same root.
 */
package com.torbedor.shortplay.player

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewDelegate
import com.tencent.mmkv.MMKV
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.app.vod.scene.VodSdk
import com.torbedor.app.vod.scene.data.model.EXTRA_VIDEO_MODEL
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoSceneView
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.feed.viewmodel.RecommendFeedViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewFactoryTest {
    @get:Rule
    val server = TestServer()

    @Test
    fun theFeedRootsSceneViewShowsAndPlaysTheRecommendFeed() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        MMKV.initialize(activity)
        VodSdk.init()
        val root = ViewFactory.getShortFeedRootView(activity)
        activity.setContentView(root)
        val scene = root.findViewById<ShortVideoSceneView>(R.id.video_sceneview)
        val page = scene.pageView()
        // A pageSize of 2 limits the first page to two items, which is what the itemCount
        // assertion below expects.
        val feed = RecommendFeedViewModel().apply { pageSize = 2 }
        page.adapterApply {
            // Each VideoModel gets a full-size, empty FrameLayout, so items can be laid out as
            // pages with no item UI, and binding does nothing.
            register(VideoModel::class.java, object : ItemViewDelegate<VideoModel, RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(context: Context, parent: ViewGroup) = object : RecyclerView.ViewHolder(
                    FrameLayout(context).apply { layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
                ) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: VideoModel) {}
            })
        }
        page.bindLifecycleOwnerAndDataSource(activity, feed)
        scene.setOnRefreshListener(feed)
        scene.setOnLoadMoreListener(feed)

        // the pull-down asks the feed for its first page, which the pages show and play
        scene.smartRefreshLayout.autoRefresh()
        // idleUntil repeats the block until it returns true. Each pass advances the main looper by
        // 200 ms, so the refresh, the data load and the start of playback can each run their
        // posted work.
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            page.getPlayer()?.isPlaying() == true
        }
        assertEquals(2, page.getAdapter().itemCount)
        // The playing item is read from the video view's data source extra, not from the adapter,
        // so this checks what the player itself holds.
        val playing = page.controller().videoView()?.dataSource?.getExtra(EXTRA_VIDEO_MODEL, VideoModel::class.java)
        assertEquals("1001-1", playing?.vid)

        // the taken-down layer waits hidden, its button found by its id
        val offline = root.findViewById<View>(R.id.layout_offline)
        assertEquals(View.GONE, offline.visibility)
        assertEquals("找短剧", offline.findViewById<TextView>(R.id.tv_find_short_play).text)
    }
}
