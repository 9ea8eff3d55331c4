/*
 * End-to-end tests of the episode player. Each test opens a drama through
 * IPlayerProvider.goEpisodesPlay and launches the recorded intent as an EpisodesSetPlayActivity.
 * It then works on the page view of that activity's EpisodesDetailsFeedFragment. setUp makes every
 * test start as a visitor, and the TestServer rule supplies the dramas, lengths, prices, counts
 * and rewards the assertions name. Playback is followed by the playing item's vid,
 * "<playId>-<episode>". Tests wait with settle because loading, playing and most UI reactions
 * happen in posted main-looper work.
 */
package com.torbedor.shortplay.player.ui.fragment

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.app.net.TestServer
import com.torbedor.app.vod.scene.data.model.Quality
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.VideoExtraKey
import com.torbedor.base.bean.VideoWindowType
import com.torbedor.base.router.IMine
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.eva.mine.viewWithText
import com.torbedor.incentive.redpackage.floatView.GoldFloatView
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.feed.viewmodel.CollectFeedViewModel
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.feed.viewmodel.FeedPlayerViewModel
import com.torbedor.shortplay.feed.viewmodel.UpdatePlayVM
import com.torbedor.shortplay.player.bean.PlayEndRecommendBean
import com.torbedor.shortplay.player.data.RequestEvent
import com.torbedor.shortplay.player.block.PlayChargeBlock
import com.torbedor.shortplay.player.block.PlayCollectBlock
import com.torbedor.shortplay.player.block.PlayNameBlock
import com.torbedor.shortplay.player.PlayerPages
import com.torbedor.shortplay.player.drag
import com.torbedor.shortplay.player.playing
import com.torbedor.shortplay.player.closeGoldEgg
import com.torbedor.shortplay.player.settle
import com.torbedor.shortplay.player.showPage
import com.torbedor.shortplay.player.startAsVisitor
import com.torbedor.shortplay.player.ui.activity.EpisodesSetPlayActivity
import com.torbedor.shortplay.player.ui.activity.ShortPlayDetailActivity
import com.torbedor.shortplay.player.ui.dialog.video_quality_change_dialog.VideoQualityChangeDialog
import com.torbedor.web.business.pay.H5PayActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EpisodesDetailsFeedFragmentTest {
    @get:Rule
    val server = TestServer()

    @get:Rule
    val pages = PlayerPages()

    @Before
    fun setUp() = startAsVisitor()

    /** Opens drama [playId] through the player's provider, as the feeds and the theater do. */
    private fun open(playId: String): EpisodesSetPlayActivity {
        IPlayerProvider.insOrNull()!!.goEpisodesPlay(1, playId)
        // goEpisodesPlay only records the intent, and the rule starts the activity from it.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return pages.activities.start(EpisodesSetPlayActivity::class.java, intent)
    }

    /**
     * The fragment in frame_layout holds the scene view. This extension reaches it from the
     * activity.
     */
    private val EpisodesSetPlayActivity.feed
        get() = supportFragmentManager.findFragmentById(R.id.frame_layout) as EpisodesDetailsFeedFragment

    @Test
    fun aDramaPlaysFromItsFirstEpisodeAndGoesOnAtEachEnd() {
        val page = open("1001").feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-1" }
        // episode 1 is 62 s long; the gold eggs that open meanwhile are closed
        settle(stepMs = 1000) {
            closeGoldEgg()
            page.playing()?.vid == "1001-2"
        }
    }

    @Test
    fun anEpisodeWithoutItsDramasInfoPlaysWhenSwipedTo() {
        val player = open("1001")
        val page = player.feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-1" }
        // An ExternalVideoModel with only a vid and a url is inserted right after position 0, so
        // the next swipe lands on it.
        val loose = ExternalVideoModel().apply { vid = "loose"; url = "https://media.shortplay.example/loose.mp4" }
        ViewModelProvider(player.feed)[EpisodesDetailsFeedViewModel::class.java].insertItemToNextPosition(loose, 0)
        page.swipeToNextVideo()
        settle { page.playing()?.vid == "loose" }
    }

    @Test
    fun aDramaWatchedBeforeGoesOnAtTheEpisodeTheUserGotTo() {
        // The play record with sort 3 is stored before the drama opens, so the player starts at
        // episode 3.
        runBlocking { UpdatePlayVM.reportPlayRecord(hashMapOf("play_id" to "1001", "sort" to "3")) }
        val page = open("1001").feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-3" }
        // the drama is in the play history, written off the main thread
        settle { IMine.insOrNull()!!.getLatestPlayedVideosOfCollection("1001") != null }
    }

    @Test
    fun theThirdEpisodeWatchedCollectsTheDrama() {
        val page = open("1001").feed.videoSceneview!!.pageView()
        // Before each swipe the test waits for something to be playing. Reaching the third episode
        // should then show the collect toast.
        for (vid in listOf("1001-2", "1001-3")) {
            settle { page.playing() != null }
            page.swipeToNextVideo()
            settle { page.playing()?.vid == vid }
        }
        settle { ShadowToast.getTextOfLatestToast() == "已为你加入追剧" }
    }

    @Test
    fun leavingOffersOtherDramasAndAPickedOnePlays() {
        val player = open("1001")
        val page = player.feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-1" }
        // within 30 s of watching no collect guide: the exit recommendation
        player.onBackPressed()
        viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, "看《The Quiet General》").performClick()
        settle { page.playing()?.vid == "1002-1" }
    }

    @Test
    fun aDramasLastEpisodeIsFollowedByOtherDramasAndAPickedOnePlays() {
        // Drama 1005 has two episodes, so once 1005-2 plays, the adapter ends with a
        // PlayEndRecommendBean page.
        val page = open("1005").feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1005-1" }
        page.swipeToNextVideo()
        settle { page.playing()?.vid == "1005-2" && page.mAdapter.items.last() is PlayEndRecommendBean }
        page.swipeToNextVideo()
        // Nothing plays on the recommendation page. Picking a drama on it plays that drama's first
        // episode.
        settle { page.playing() == null }
        viewWithText(page, "看《Return of the Heiress》").performClick()
        settle { page.playing()?.vid == "1001-1" }
    }

    @Test
    fun theDramasNameOpensItsDetailPageWhichPlaysItOn() {
        val page = open("1005").feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1005-1" }
        // PlayNameBlock's name view is the click target. The recorded intent is launched as
        // ShortPlayDetailActivity, whose play button starts the player for 1005 again.
        page.currentChildManager!!.getData(PlayNameBlock::class.java)!!.name!!.performClick()
        val detail = pages.activities.start(ShortPlayDetailActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals("共2集", viewWithText(detail.window.decorView, "共2集").text)
        viewWithText(detail.window.decorView, "播放第1集").performClick()
        assertEquals("1005", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("episodesId"))
    }

    @Test
    fun aPopOverThePlayerPausesItUntilTheLastOneCloses() {
        val page = open("1003").feed.videoSceneview!!.pageView()
        settle { page.playing() != null }
        val provider = IPlayerProvider.insOrNull()!!
        // Two windows are registered and one is removed. resumePlay must not play while the other
        // remains, which the null check shows. Only after the last one is removed does resumePlay
        // bring back 1003-1.
        provider.addShowingWindow(VideoWindowType.WT_EGG)
        provider.pausePlay()
        provider.addShowingWindow(VideoWindowType.WT_VIDEO_AGAIN)
        provider.removeShowingWindow(VideoWindowType.WT_EGG)
        provider.resumePlay()
        settle { true }
        assertNull(page.playing())
        provider.removeShowingWindow(VideoWindowType.WT_VIDEO_AGAIN)
        provider.resumePlay()
        settle { page.playing()?.vid == "1003-1" }
    }

    @Test
    fun theHeadersMenusSetTheSpeedAndChooseTheEpisode() {
        val player = open("1001")
        val page = player.feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-1" }
        // tv_speed opens the speed menu. Choosing 1.5X sets the player's speed and shows a toast.
        player.findViewById<View>(R.id.tv_speed).performClick()
        viewWithText(player.window.decorView, "1.5X").performClick()
        assertEquals(1.5f, page.getPlayer()!!.speed)
        assertEquals("倍速已切换到1.5X", ShadowToast.getTextOfLatestToast())

        // openChooser returns the chooser's view, and clicking "3" in it jumps to episode 3.
        viewWithText(player.openChooser(), "3").performClick()
        settle { page.playing()?.vid == "1001-3" }
    }

    /** The header's menu opens the episode chooser: its view. */
    private fun EpisodesSetPlayActivity.openChooser(): View {
        // The three-point menu holds the chooser entry. The chooser appears as the feed fragment's
        // only child fragment, and its view is returned.
        findViewById<View>(R.id.iv_top_right_three_point).performClick()
        viewWithText(window.decorView, "选集").performClick()
        settle { feed.childFragmentManager.fragments.isNotEmpty() }
        return feed.childFragmentManager.fragments.single().requireView()
    }

    @Test
    fun anEpisodeEndingUnderTheChooserPlaysAgainAndGoesOnOnceItCloses() {
        val player = open("1001")
        val page = player.feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-1" }
        player.openChooser()
        // episode 1 is 62 s long
        page.getPlayer()!!.seekTo(61_500)
        settle { page.getPlayer()!!.currentPosition < 2_000 }
        assertEquals("1001-1", page.playing()?.vid)
        (player.feed.childFragmentManager.fragments.single() as DialogFragment).dismiss()
        page.getPlayer()!!.seekTo(61_500)
        settle { page.playing()?.vid == "1001-2" }
    }

    @Test
    fun theChoosersDramaNameOpensItsDetailPage() {
        val player = open("1001")
        settle { player.feed.videoSceneview!!.pageView().playing() != null }
        // The drama title in the chooser starts ShortPlayDetailActivity with playId 1001.
        viewWithText(player.openChooser(), "Return of the Heiress").performClick()
        val detail = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ShortPlayDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("1001", detail.getStringExtra("playId"))
    }

    @Test
    fun aTapOnTheEpisodePausesItAndAnotherPlaysOn() {
        val page = open("1001").feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-1" }
        val episode = page.currentChildManager!!.view!!
        // The play mark is found by its text before the first tap, so its visibility can be
        // checked after each tap.
        val mark = viewWithText(episode, "▶")
        episode.performClick()
        // Idling 3 s before the check shows the pause holds rather than being a brief stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(page.playing())
        assertEquals(View.VISIBLE, mark.visibility)
        episode.performClick()
        settle { page.playing()?.vid == "1001-1" }
        assertEquals(View.GONE, mark.visibility)
    }

    @Test
    fun theSeekBarFollowsTheEpisodeAndADragOnItSeeks() {
        val player = open("1001")
        val page = player.feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-1" }
        // The seek bar is the only SeekBar among the episode view's direct children.
        val bar = (page.currentChildManager!!.view as ViewGroup).children.filterIsInstance<SeekBar>().single()
        settle { bar.progress > 0 }
        // max matches the episode length in ms, 62,000.
        assertEquals(62_000, bar.max)
        val drags = mutableListOf<Boolean>()
        FeedPlayerViewModel.getViewModel(player.feed)!!.seekbarDrag.observeForever { drags += it }
        // A drag reports start then end through seekbarDrag. Three quarters of 62,000 is 46,500
        // ms, inside the accepted window of 40,000 to 56,000.
        drag(bar, bar.width * 3 / 4f)
        assertEquals(listOf(true, false), drags)
        assertTrue(page.getPlayer()!!.currentPosition in 40_000..56_000)
    }

    @Test
    fun aClarityChosenInTheMenuPlaysOnFromThereAndTheNextEpisodeKeepsIt() {
        val player = open("1001")
        val page = player.feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-1" }
        // Ten seconds of playback come first, so the position kept across the quality switch can
        // be compared with at.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val at = page.getPlayer()!!.currentPosition
        player.findViewById<android.view.View>(R.id.iv_top_right_three_point).performClick()
        viewWithText(player.window.decorView, "清晰度").performClick()
        settle { player.supportFragmentManager.fragments.any { it is VideoQualityChangeDialog } }
        val dialog = player.supportFragmentManager.fragments.filterIsInstance<VideoQualityChangeDialog>().single().requireView() as ViewGroup
        // the server's 720P is the one playing
        assertEquals(listOf("540P", "✓ 720P", "1080P"), (0 until dialog.childCount).map { (dialog.getChildAt(it) as TextView).text.toString() })
        viewWithText(dialog, "1080P").performClick()
        settle { page.playing() != null }
        // Choosing 1080P replaces the first track with the 1080 url and resumes at or after the
        // old position. The chosen quality is stored on the playing item through VideoExtraKey.
        assertEquals("https://media.shortplay.example/1001/1-1080.mp4", page.controller().videoView()!!.dataSource.tracks[0].url)
        assertTrue(page.getPlayer()!!.currentPosition >= at)
        assertEquals(Quality.P1080, VideoExtraKey.getCurQuality(page.playing()!!))

        page.swipeToNextVideo()
        settle { page.playing()?.vid == "1001-2" }
        // The next episode also gets its 1080 url, so the choice carries over.
        assertEquals("https://media.shortplay.example/1001/2-1080.mp4", page.controller().videoView()!!.dataSource.tracks[0].url)
    }

    @Test
    fun aLockedEpisodeOpensTheRechargePageOnceThenStaysBehindItsChargePanel() {
        val page = open("1002").feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1002-1" }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        page.swipeToNextVideo()
        // Episode 2 of 1002 is locked. Swiping to it launches the recharge web page, whose url is
        // checked.
        settle { app.peekNextStartedActivity() != null }
        assertTrue(app.nextStartedActivity.getStringExtra("url")!!.contains("/yimi-playlet/yimi/recharge-pop.html"))
        // the price and the visitor's wallet, and no second recharge page
        val panel = settle { page.currentChildManager?.getData(PlayChargeBlock::class.java)?.view?.visibility == android.view.View.VISIBLE }
            .let { page.currentChildManager!!.getData(PlayChargeBlock::class.java)!!.view!! }
        viewWithText(panel, "本集需解锁：30")
        viewWithText(panel, "余额 0元")
        // While the panel shows, no second activity has started and nothing plays. Its button
        // opens H5PayActivity.
        assertNull(app.nextStartedActivity)
        assertNull(page.playing())
        viewWithText(panel, "充值解锁").performClick()
        assertEquals(H5PayActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun aCollectedDramaShowsOnTheCollectTab() {
        val page = open("1002").feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1002-1" }
        val block = page.currentChildManager!!.getData(PlayCollectBlock::class.java)!!
        val button = block.view!!
        // The count reads 80 before the collect and 81 after it.
        assertEquals("80", block.collectNum!!.text.toString())
        button.performClick()
        settle { ShadowToast.getTextOfLatestToast() == "追剧成功，已添加到追剧" }
        assertEquals("81", block.collectNum!!.text.toString())

        // The mine module's collect page lists the drama with the episode reached.
        val collected = pages.activities.showPage("/main/mine/mine/shortvideo_collectpage").requireView() as RecyclerView
        settle { collected.adapter!!.itemCount == 1 }
        assertEquals("The Quiet General  看到第1集", viewWithText(collected, "The Quiet General  看到第1集").text)

        // taken out again, after a confirmation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        button.performClick()
        // Uncollecting needs a confirmation click in a dialog. The count then returns to 80.
        viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, "不追了").performClick()
        settle { ShadowToast.getTextOfLatestToast() == "取消追剧" }
        assertEquals("80", block.collectNum!!.text.toString())
        val tab = pages.activities.showPage("/main/mine/mine/shortvideo_collectpage")
        val feed = ViewModelProvider(tab)[CollectFeedViewModel::class.java]
        // A freshly shown collect tab is checked only after its load reports success, so the empty
        // adapter reflects the server's list.
        settle { feed.loadMoreEvent.value is RequestEvent.Success }
        assertEquals(0, (tab.requireView() as RecyclerView).adapter!!.itemCount)
    }

    @Test
    fun theReadyGoldEggOpensIntoItsCoins() {
        val player = open("1003")
        // The gold float is found by its tag in the activity's window. The egg's countdown is then
        // waited out in 1000 ms steps.
        settle { player.window.decorView.findViewWithTag<GoldFloatView>("gold_float_view_tag") != null }
        // an egg takes 5 s of watching; then it is opened at the server
        settle(stepMs = 1000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val reward = ShadowDialog.getLatestDialog().window!!.decorView
        // The reward dialog's views come from the incentive module's R. Clicking exit closes the
        // dialog.
        assertEquals("+100", reward.findViewById<TextView>(com.torbedor.incentive.redpackage.R.id.reward_amount).text.toString())
        assertEquals("金蛋开启，恭喜获得", reward.findViewById<TextView>(com.torbedor.incentive.redpackage.R.id.reward_tips).text.toString())
        reward.findViewById<View>(com.torbedor.incentive.redpackage.R.id.exit).performClick()
    }
}
