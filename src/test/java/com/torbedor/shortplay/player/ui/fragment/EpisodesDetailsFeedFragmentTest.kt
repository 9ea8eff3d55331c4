package com.torbedor.shortplay.player.ui.fragment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.app.net.TestServer
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.eva.mine.viewWithText
import com.torbedor.incentive.redpackage.floatView.GoldFloatView
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.player.block.PlayCollectBlock
import com.torbedor.shortplay.player.PlayerPages
import com.torbedor.shortplay.player.playing
import com.torbedor.shortplay.player.settle
import com.torbedor.shortplay.player.showPage
import com.torbedor.shortplay.player.startAsVisitor
import com.torbedor.shortplay.player.ui.activity.EpisodesSetPlayActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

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
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return pages.activities.start(EpisodesSetPlayActivity::class.java, intent)
    }

    private val EpisodesSetPlayActivity.feed
        get() = supportFragmentManager.findFragmentById(R.id.frame_layout) as EpisodesDetailsFeedFragment

    @Test
    fun aDramaPlaysFromItsFirstEpisodeAndGoesOnAtEachEnd() {
        val page = open("1001").feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-1" }
        // episode 1 is 62 s long
        settle(stepMs = 1000) { page.playing()?.vid == "1001-2" }
    }

    @Test
    fun theEpisodeChooserJumpsToTheEpisodePicked() {
        val player = open("1001")
        val page = player.feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-1" }
        player.findViewById<android.view.View>(R.id.iv_top_right_three_point).performClick()
        viewWithText(player.window.decorView, "选集").performClick()
        settle { player.feed.childFragmentManager.fragments.isNotEmpty() }
        val chooser = player.feed.childFragmentManager.fragments.single().requireView()
        viewWithText(chooser, "3").performClick()
        settle { page.playing()?.vid == "1001-3" }
    }

    @Test
    fun aCollectedDramaShowsOnTheCollectTab() {
        val page = open("1002").feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1002-1" }
        page.currentChildManager!!.getData(PlayCollectBlock::class.java)!!.view!!.performClick()
        settle { ShadowToast.getTextOfLatestToast() == "追剧成功，已添加到追剧" }

        val collected = pages.activities.showPage("/main/mine/mine/shortvideo_collectpage").requireView() as RecyclerView
        settle { collected.adapter!!.itemCount == 1 }
        assertEquals("The Quiet General  看到第1集", viewWithText(collected, "The Quiet General  看到第1集").text)
    }

    @Test
    fun theGoldFloatCountsTheWatchTime() {
        val player = open("1003")
        settle { player.feed.videoSceneview!!.pageView().playing() != null }
        val gold = settle { player.window.decorView.findViewWithTag<GoldFloatView>("gold_float_view_tag") != null }
            .let { player.window.decorView.findViewWithTag<GoldFloatView>("gold_float_view_tag") }
        val egg = gold.findViewById<TextView>(com.torbedor.incentive.redpackage.R.id.tv_gold_egg)
        // an egg takes 5 s of watching
        settle(stepMs = 1000) { egg.text == "开金蛋" }
    }
}
