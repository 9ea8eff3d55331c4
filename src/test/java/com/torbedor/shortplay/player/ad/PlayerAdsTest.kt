/*
 * Tests the ads in the player and the home feed: the middle ad page inserted into a feed, the
 * bottom banner, the anchor ad, and AnchorAdBlock's cleanup. Most tests open pages through the
 * PlayerPages rule and wait with settle. They follow the feed through kinds, which lists the items
 * in adapter order. The last test drives AdMiddleFeedViewModel by hand on nine videos. It calls
 * onPageSelected and onPageScrollStateChanged in the order a ViewPager2 would, idling the main
 * looper after each call.
 */
package com.torbedor.shortplay.player.ad

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.drakeet.multitype.ItemViewDelegate
import com.tencent.mmkv.MMKV
import com.torbedor.app.net.TestServer
import com.torbedor.app.view.block.BlockManager
import com.torbedor.app.vod.scene.VodSdk
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.guanyue.ad.middle.feed.AdMiddleFeedItemDelegate
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoPageView
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoSceneView
import com.torbedor.base.bean.AdMiddleFeedData
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.base.utils.DailyCountUtil
import com.torbedor.eva.mine.viewWithText
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.feed.viewmodel.RecommendFeedViewModel
import com.torbedor.shortplay.player.PlayerPages
import com.torbedor.shortplay.player.playing
import com.torbedor.shortplay.player.settle
import com.torbedor.shortplay.player.showPage
import com.torbedor.shortplay.player.startAsVisitor
import com.torbedor.shortplay.player.block.AnchorAdBlock
import com.torbedor.shortplay.player.ui.Const
import com.torbedor.shortplay.player.ui.activity.EpisodesSetPlayActivity
import com.torbedor.shortplay.player.ui.fragment.EpisodesDetailsFeedFragment
import com.torbedor.shortplay.player.ui.fragment.RecommendFeedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerAdsTest {
    @get:Rule
    val server = TestServer()

    @get:Rule
    val pages = PlayerPages()

    /**
     * A VideoModel contributes its vid and any other item its simple class name, so
     * "AdMiddleFeedData" in the list marks where a middle ad sits.
     */
    private fun kinds(page: ShortVideoPageView) = page.mAdapter.items.map { (it as? VideoModel)?.vid ?: it.javaClass.simpleName }

    /** Drama [playId]'s episode page in the player, opened as the feeds and the theater open it. */
    private fun player(playId: String): ShortVideoPageView {
        startAsVisitor()
        // goEpisodesPlay only records the started intent on the application. The intent is taken
        // from nextStartedActivity and launched through the rule, since Robolectric does not start
        // activities by itself.
        IPlayerProvider.insOrNull()!!.goEpisodesPlay(1, playId)
        val player = pages.activities.start(EpisodesSetPlayActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        val feed = player.supportFragmentManager.findFragmentById(R.id.frame_layout) as EpisodesDetailsFeedFragment
        val page = feed.videoSceneview!!.pageView()
        // Returns only once the first episode, "<playId>-1", is playing.
        settle { page.playing()?.vid == "$playId-1" }
        return page
    }

    @Test
    fun theHomeFeedShowsAnAdPageAfterTheThirdVideoWhichItsCloseTakesOut() {
        startAsVisitor()
        // the login guidance, once a day, already shown today
        DailyCountUtil.increment("login_guidance_show_daily")
        val feed = pages.activities.showPage("/main/feed/player/recommendFeed") as RecommendFeedFragment
        val page = feed.videoSceneview!!.pageView()
        settle { page.playing() != null }
        // Two swipes move from 1001-1 to the third video, 1003-1, after which the ad is expected
        // at index 3.
        listOf("1002-1", "1003-1").forEach { vid ->
            page.swipeToNextVideo()
            settle { page.playing()?.vid == vid }
        }
        // The ad is inserted after the swipes settle, so the test waits for index 3 to hold it.
        // The six entries then show the ad between the third and fourth videos, with 1004-1 and
        // 1005-1 shifted one place on.
        settle { kinds(page).getOrNull(3) == "AdMiddleFeedData" }
        assertEquals(listOf("1001-1", "1002-1", "1003-1", "AdMiddleFeedData", "1004-1", "1005-1"), kinds(page))

        // A swipe from index 2 lands on the ad page at index 3.
        page.swipeToNextVideo()
        settle { page.viewPager().currentItem == 3 }
        val ad = (page.mAdapter.items[3] as AdMiddleFeedData).adView
        assertEquals("广告", viewWithText(ad, "广告").text)
        // Clicking the close text must both remove the ad from the list and leave 1004-1, the
        // video after it, playing.
        viewWithText(ad, "关闭").performClick()
        settle { page.playing()?.vid == "1004-1" && "AdMiddleFeedData" !in kinds(page) }
    }

    @Test
    fun thePlayerShowsTheBottomBannerWhichTheEpisodesKeepClearOf() {
        val page = player("1001")
        // The banner is the first child of fl_bottom_ad. Finding the label text in it shows its
        // content was filled.
        val banner = page.rootView.findViewById<ViewGroup>(R.id.fl_bottom_ad).getChildAt(0)
        viewWithText(banner, "广告")
        // laid out at its height, the episodes above it
        assertEquals(banner.layoutParams.height, banner.height)
        assertEquals(banner.height, page.paddingBottom)
    }

    @Test
    fun thePlayersAnchorAdComesAfterItsWaitOfThreeSecondsOfTheEpisode() {
        val page = player("1001")
        // The anchor ad's holder is the first child of anchor_Ad_fl. It starts empty, and the test
        // waits for a child to appear in it.
        val anchor = page.rootView.findViewById<ViewGroup>(R.id.anchor_Ad_fl).getChildAt(0) as ViewGroup
        settle { anchor.childCount > 0 }
        viewWithText(anchor, "广告")
        // The position check shows the ad appeared only after at least 3000 ms of the episode had
        // played.
        assertTrue(page.getPlayer()!!.currentPosition >= 3_000)
    }

    @Test
    fun anAnchorAdBlockReboundToAPlainVideoClearsTheAdItShowed() {
        // A BlockManager on a bare FrameLayout, holding only this block, is enough to run
        // AnchorAdBlock on its own.
        val manager = BlockManager.of(FrameLayout(RuntimeEnvironment.getApplication()), null)
        val block = AnchorAdBlock(null, 1).also(manager::addBlock)
        // The ad view is given the tag 1001-1 and a child, as if it were showing an ad for that
        // video.
        val ad = block.adView!!.apply { tag = "1001-1"; addView(View(context)) }
        // Binding a fresh VideoModel and then signalling view_holder_bind makes the block empty
        // its ad view, which the childCount of 0 checks.
        manager.putData(VideoModel())
        manager.putData("view_holder_bind", true)
        assertEquals(0, ad.childCount)
    }

    /** The middle ad's rules on a page of nine videos, the feed page telling the ads where the user is. */
    @Test
    fun aSeenAdLeavesTheFeedFivePagesOnAndTheUserStaysOnTheVideo() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val scene = ShortVideoSceneView(activity)
        val page = scene.pageView()
        val feed = RecommendFeedViewModel()
        // The ads model is kept apart from the feed. init below hands it the scene and the feed,
        // so it can insert AdMiddleFeedData items into the feed's data and remove them.
        val ads = AdMiddleFeedViewModel()
        MMKV.initialize(activity)
        VodSdk.init()
        activity.setContentView(scene)
        page.adapterApply {
            register(VideoModel::class.java, object : ItemViewDelegate<VideoModel, RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(context: Context, parent: ViewGroup) = object : RecyclerView.ViewHolder(
                    FrameLayout(context).apply { layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
                ) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: VideoModel) {}
            })
            // The ad delegate shares the ads model, so the adapter can render whatever
            // AdMiddleFeedData items that model inserts.
            register(AdMiddleFeedData::class.java, AdMiddleFeedItemDelegate(ads))
        }
        page.bindLifecycleOwnerAndDataSource(activity, feed)
        // dataSourceSync sets v1 to v9 at positions 0 to 8 directly, so no page load from the
        // server is involved.
        feed.dataSourceSync((1..9).map { order -> VideoModel().apply { vid = "v$order"; url = "https://media.example/$order.mp4" } })
        ads.init(activity, scene, feed, true, Const.ContentType_ShortPlay)
        // select imitates a user landing on a page. The ViewPager2 moves without animation, then
        // the ads model hears the selection and the idle scroll state. Each step is followed by
        // 500 ms of main-looper time, so posted work runs.
        fun select(position: Int) {
            page.swipeToSpecifiedVideo(position, false)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // The item passed is read from the feed's current data, so once the ad is in, position
            // 3 is the ad and the videos after it are shifted by one.
            ads.onPageSelected(position, feed.dataSource.value!![position])
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            ads.onPageScrollStateChanged(ViewPager2.SCROLL_STATE_IDLE)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }

        // the ad after the third video seen; a video seen again is not counted again
        (0..3).forEach(::select)
        select(2)
        assertEquals(listOf("v1", "v2", "v3", "AdMiddleFeedData", "v4", "v5", "v6", "v7", "v8", "v9"), kinds(page))
        // four pages past the seen ad it stays, five pages past it goes and the user stays on the same video
        select(7)
        assertEquals(10, kinds(page).size)
        select(8)
        assertEquals(listOf("v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8", "v9"), kinds(page))
        assertEquals(7, page.viewPager().currentItem)
    }
}
