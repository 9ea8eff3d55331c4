/*
 * Puts the short video scene inside a fragment hosted by a Robolectric activity and feeds it three
 * episodes through LiveData. It checks that the player follows the current page through play,
 * swipe and completion, and that a block on the current child receives keyed data. FeedFragment
 * builds the scene view, registers a TeenagerModeDelegate for VideoModel items and binds itself as
 * the page's data source. Before each test, showFeed adds the fragment, listens to playback
 * events, publishes the episodes and lets one virtual second pass. Time moves only through
 * idleFor, so playback positions follow virtual seconds.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.bytedance.playerkit.player.PlayerEvent
import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.api.IVideoDataSource
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.EXTRA_VIDEO_MODEL
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.itemdelegate.TeenagerModeDelegate
import com.torbedor.utils.livedatabus.LiveDataBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShortVideoPageViewTest {

    /** A feed page as the feed fragments build it: the scene view bound to the feed's items. */
    class FeedFragment : Fragment(), IVideoDataSource {
        /**
         * The fragment is the page's IVideoDataSource: setting this LiveData's value is how the
         * page gets its items.
         */
        override val dataSource = MutableLiveData<List<VodItem>>()
        /**
         * Set in onCreateView; reading it before the fragment's view exists throws.
         */
        lateinit var scene: ShortVideoSceneView

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            scene = ShortVideoSceneView(requireContext())
            val page = scene.pageView()
            page.adapterApply {
                // The delegate gets this fragment and the scene's block manager; its view-init
                // callback does nothing in this test.
                register(VideoModel::class.java, TeenagerModeDelegate(this@FeedFragment, scene.blockManager, object : TeenagerModeDelegate.InitViewCallback {
                    override fun onViewInit(itemView: View?) {}
                }))
            }
            // Binding to viewLifecycleOwner ties item observation to the fragment's view, which
            // exists only from onCreateView on.
            page.bindLifecycleOwnerAndDataSource(viewLifecycleOwner, this)
            return scene
        }
    }

    private val feed = FeedFragment()
    /**
     * A getter rather than a stored value, because scene is set only once the fragment's view is
     * created.
     */
    private val page get() = feed.scene.pageView()
    /**
     * Playback event codes, in the order they are heard, from the listener that showFeed adds.
     */
    private val events = mutableListOf<Int>()
    /**
     * Durations are 60, 30 and 60 seconds; the shorter second episode is the one played to its
     * end.
     */
    private val episodes = listOf(episode("a", 60), episode("b", 30), episode("c", 60))

    private fun episode(vid: String, seconds: Long) = VideoModel().apply {
        this.vid = vid
        url = "https://media.example/$vid.mp4"
        duration = seconds
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The VideoModel attached to the video view's data source, returned only while the player
     * reports it is playing, and null otherwise.
     */
    private fun playing(): VideoModel? =
        page.controller().videoView()?.dataSource?.getExtra(EXTRA_VIDEO_MODEL, VideoModel::class.java)
            ?.takeIf { page.getPlayer()?.isPlaying() == true }

    @Before
    fun showFeed() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow creates the fragment's view at once, so scene is set before page is read on
        // the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, feed).commitNow()
        page.addPlaybackListener { events += it.code() }
        // The list is published after the listener is attached, so the first episode's events are
        // recorded too.
        feed.dataSource.value = episodes
        idleFor(1)
    }

    @Test
    fun thePlayerFollowsTheCurrentPageAndCompletesAtTheEnd() {
        assertSame(episodes[0], playing())
        assertSame(episodes[0], page.currentChildManager!!.getData(VideoModel::class.java))
        // Starting the feed is expected to have posted true on the init_voc_sdk channel.
        assertEquals(true, LiveDataBus.get().with("init_voc_sdk").value)

        page.swipeToNextVideo()
        idleFor(1)
        assertSame(episodes[1], playing())
        // Swiping stops and releases the first player and starts rendering the next one, so all
        // three codes appear among the events.
        assertTrue(events.containsAll(listOf(PlayerEvent.PLAYBACK_STOP, PlayerEvent.STATE_RELEASED, PlayerEvent.INFO_VIDEO_RENDERING_START)))

        // Episode b lasts 30 s; one second has already passed since the swipe, so 30 more (31 in
        // all) carry it past its end, and the position stops at exactly 30000 ms.
        idleFor(30)
        assertTrue(page.getPlayer()!!.isCompleted())
        assertEquals(PlayerEvent.STATE_COMPLETED, events.last())
        assertEquals(30_000, page.getPlayer()!!.getCurrentPosition())
    }

    @Test
    fun aPageBlockReceivesItsItemAndKeyedData() {
        val seen = mutableListOf<String>()
        // Both subscriptions are made in onViewCreated, and the puts below reach them, so addBlock
        // has to create the block's view before returning.
        val probe = object : Block() {
            override fun onViewCreated() {
                getObservable("request_anchor_ad_event", String::class.java).subscribe { seen += "${getData(VideoModel::class.java)?.vid}:$it" }
                // Boolean::class.java is the primitive boolean class
                getObservable("clear_screen", Boolean::class.java).subscribe { seen += "clear:$it" }
            }
        }
        page.currentChildManager!!.addBlock(probe)
        // The data put under a key reaches subscribers of that key, and getData in the subscriber
        // gives the current item, vid "a".
        page.currentChildManager!!.putData("request_anchor_ad_event", "a-1")
        // Item data put through the page reaches the current child's blocks, and arrives as
        // "clear:true".
        page.putItemData("clear_screen", true)

        assertEquals(listOf("a:a-1", "clear:true"), seen)
        // objects the page does not have come from the scene's manager
        assertSame(page, probe.getData(ShortVideoPageView::class.java))
    }
}
