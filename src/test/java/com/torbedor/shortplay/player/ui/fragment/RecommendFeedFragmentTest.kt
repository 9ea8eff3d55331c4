/*
 * Drives the recommend feed page under Robolectric as a visitor, with the TestServer answering its
 * requests. Each test opens the page by its route, reaches the ShortVideoPageView inside it and
 * waits on that view's adapter and playing item. The first test checks the first load, then a
 * refresh at a smaller page size and a load-more after it. The second pushes a new episode through
 * refreshVideoModel and checks that another drama's item keeps its URL.
 */
package com.torbedor.shortplay.player.ui.fragment

import androidx.lifecycle.ViewModelProvider
import com.torbedor.app.net.TestServer
import com.torbedor.app.vod.scene.data.model.CollectionInfo
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoPageView
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.shortplay.feed.viewmodel.RecommendFeedViewModel
import com.torbedor.shortplay.player.PlayerPages
import com.torbedor.shortplay.player.playing
import com.torbedor.shortplay.player.settle
import com.torbedor.shortplay.player.showPage
import com.torbedor.shortplay.player.startAsVisitor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecommendFeedFragmentTest {
    @get:Rule
    val server = TestServer()

    @get:Rule
    val pages = PlayerPages()

    @Before
    fun setUp() = startAsVisitor()

    @Test
    fun theHomeFeedShowsTheServersDramasAndPagesOn() {
        // The route has to resolve to a RecommendFeedFragment; any other fragment fails this cast.
        val feed = pages.activities.showPage("/main/feed/player/recommendFeed") as RecommendFeedFragment
        val page = feed.videoSceneview!!.pageView()
        settle { page.playing() != null }
        assertEquals("1001-1", page.playing()!!.vid)
        // a visitor not signed in gets the login guidance as the third page, once a day
        assertEquals(listOf("1001-1", "1002-1", "guidance", "1003-1", "1004-1", "1005-1"), vids(page))

        // a refresh two at a time, then the next page after them
        val viewModel = ViewModelProvider(feed)[RecommendFeedViewModel::class.java]
        // This is set before refresh() so the refresh and the load-more after it each ask for two
        // items.
        viewModel.pageSize = 2
        feed.refresh()
        // The refresh replaces the six first-load items, so the count drops from 6 to 2.
        settle { page.mAdapter.itemCount == 2 }
        feed.videoSceneview!!.getSmartRefreshLayout().autoLoadMore()
        settle { page.mAdapter.itemCount == 4 }
        // No guidance item comes back after the refresh; the four items are the dramas 1001 to
        // 1004 in order.
        assertEquals(listOf("1001-1", "1002-1", "1003-1", "1004-1"), vids(page))
    }

    @Test
    fun anEpisodeFetchedAgainAfterAnErrorOnlyUpdatesItsOwnDrama() {
        val feed = pages.activities.showPage("/main/feed/player/recommendFeed") as RecommendFeedFragment
        val page = feed.videoSceneview!!.pageView()
        settle { page.playing()?.vid == "1001-1" }
        page.swipeToNextVideo()
        settle { page.playing()?.vid == "1002-1" }
        val before = page.playing()!!.url
        // the first drama's episode 1 comes back once the user is on the second drama's
        ViewModelProvider(feed)[RecommendFeedViewModel::class.java].refreshVideoModel.value =
            ExternalVideoModel().apply { url = "https://media.shortplay.example/1001/1-again.mp4"; collectionInfo = CollectionInfo("1001") }
        settle { true }
        // Index 1 holds drama 1002's episode, with 1001 at index 0 and the guidance at index 2, so
        // an unchanged URL here shows the 1001 update did not land on the playing drama.
        assertEquals(before, (page.mAdapter.items[1] as VideoModel).url)
    }

    /**
     * Any item that is not a VideoModel reads as "guidance".
     */
    private fun vids(page: ShortVideoPageView) = page.mAdapter.items.map { (it as? VideoModel)?.vid ?: "guidance" }
}
