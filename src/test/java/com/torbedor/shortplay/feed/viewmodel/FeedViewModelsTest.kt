/*
 * Robolectric tests of the feed view models against the test server. For RecommendFeedViewModel
 * they cover paging, a failed refresh, an empty first page, a hoisted drama put in front,
 * replacement of unexposed items and the refetch of one episode. AuthorWorkFeedViewModel is tested
 * loading earlier pages, and play time is tested being added to history through the IMine route.
 * events records every loadMoreEvent, so a test can check the last Success or Error and its
 * isRefresh and hasNext flags. vids reads each item's vid from dataSource. Failures come from
 * pointing HOST_PROPERTY at a path the server does not serve.
 */
package com.torbedor.shortplay.feed.viewmodel

import android.os.Looper
import com.tencent.mmkv.MMKV
import com.torbedor.app.net.HOST_PROPERTY
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.app.vod.scene.VodSdk
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.PlayHistory
import com.torbedor.base.router.IMine
import com.torbedor.eva.hoist.api.HoistVideoData
import com.torbedor.router.api.putTestProvider
import com.torbedor.router.api.removeTestProvider
import com.torbedor.shortplay.player.data.RequestEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FeedViewModelsTest {
    @get:Rule
    val server = TestServer()

    @Before
    fun setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        VodSdk.init()
    }

    @Test
    fun recommendFeedPagesThroughTheServersDramasUntilNothingIsLeft() {
        // Example: pageSize 2 over the server's five dramas gives 2 items after the refresh and 4
        // after the first loadMore. The second loadMore brings the last one, for 5, and the next
        // finds nothing.
        val vm = RecommendFeedViewModel().apply { pageSize = 2 }
        val events = events(vm)

        vm.refresh()
        settle { events.lastOrNull() is RequestEvent.Success }
        assertEquals(listOf("1001-1", "1002-1"), vids(vm))
        // isRefresh tells the refresh's Success apart from those of later loadMore calls.
        assertTrue((events.last() as RequestEvent.Success).isRefresh)

        vm.loadMore()
        settle { vm.getItemsCount() == 4 }
        vm.loadMore()
        settle { vm.getItemsCount() == 5 }
        assertEquals(listOf("1001-1", "1002-1", "1003-1", "1004-1", "1005-1"), vids(vm))

        // the server has no more: the error carries its "nothing more" code
        vm.loadMore()
        settle { events.last() is RequestEvent.Error }
        val error = events.last() as RequestEvent.Error
        assertEquals(1001005, error.code)
        // The failed loadMore is not a refresh and keeps the five items already loaded.
        assertFalse(error.isRefresh)
        assertEquals(5, vm.getItemsCount())
    }

    @Test
    fun failedRefreshSurfacesAsTheErrorEvent() {
        // The host is set before the view model is made; the server answers 404, which becomes the
        // Error's code with isRefresh true and no items.
        System.setProperty(HOST_PROPERTY, server.baseUrl + "/gone")
        val vm = RecommendFeedViewModel()
        val events = events(vm)
        vm.refresh()
        settle { events.lastOrNull() is RequestEvent.Error }
        val error = events.last() as RequestEvent.Error
        assertEquals(404, error.code)
        assertTrue(error.isRefresh)
        assertEquals(0, vm.getItemsCount())
    }

    @Test
    fun aFirstPageWithoutAListIsAnEmptyFeed() {
        val vm = RecommendFeedViewModel()
        val events = events(vm)
        // refreshResult is fed a null list and 0L directly, with no request: the feed stays empty
        // and the Success reports no next page.
        vm.refreshResult(null to 0L)
        settle { events.lastOrNull() is RequestEvent.Success }
        assertFalse((events.last() as RequestEvent.Success).hasNext)
        assertEquals(0, vm.getItemsCount())
    }

    @Test
    fun deliveredDramaGoesFirstOnceAndItsUrlIsFetched() {
        val vm = RecommendFeedViewModel().apply { pageSize = 2 }
        // The drama starts at episode 2, so its item's vid is 1004-2.
        val delivered = HoistVideoData(playId = "1004", playName = "Delivered", firstEpisodeId = "1004-2", firstEpisodeOrder = 2)
        // nothing to put it before yet
        assertFalse(vm.insertHoistVideoToFirst(delivered))

        vm.refresh()
        settle { vm.getItemsCount() == 2 }
        assertTrue(vm.insertHoistVideoToFirst(delivered))
        // A second insert of the same drama returns false, so it goes in front only once.
        assertFalse(vm.insertHoistVideoToFirst(delivered))
        assertTrue(vm.isFirstItemHoist())
        assertEquals(listOf("1004-2", "1001-1", "1002-1"), vids(vm))
        // it came without a play URL: the server's is put in
        val first = vm.dataSource.value!![0] as ExternalVideoModel
        // The url is filled in by a later request, so the test waits for it.
        settle { first.url.isNotEmpty() }
        assertEquals("https://media.shortplay.example/1004/2.mp4", first.url)

        // removeHoistVideo takes out only the hoisted item and leaves the refreshed page as it
        // was.
        vm.removeHoistVideo()
        assertEquals(listOf("1001-1", "1002-1"), vids(vm))
    }

    @Test
    fun unexposedItemsAreReplacedByAFreshPage() {
        val vm = RecommendFeedViewModel().apply { pageSize = 3 }
        val events = events(vm)
        vm.refresh()
        settle { vm.getItemsCount() == 3 }

        // the user saw the first item only: the two after it give way to the next page
        vm.requestAndReplaceUnexposed(0)
        settle { vids(vm).size == 3 && vids(vm)[1] == "1004-1" }
        assertEquals(listOf("1001-1", "1004-1", "1005-1"), vids(vm))
        assertTrue((events.last() as RequestEvent.Success).hasNext)

        // a failed request leaves the items and reports the error
        System.setProperty(HOST_PROPERTY, server.baseUrl + "/gone")
        vm.requestAndReplaceUnexposed(1)
        settle { events.last() is RequestEvent.Error }
        assertEquals(3, vm.getItemsCount())
    }

    @Test
    fun oneEpisodeIsFetchedAgainForThePlayer() {
        val vm = RecommendFeedViewModel()
        // One episode is asked for by play id and order; it comes back on refreshVideoModel with
        // its vid, order and url set.
        vm.refreshFeedVideo("1001", 3)
        settle { vm.refreshVideoModel.value != null }
        val episode = vm.refreshVideoModel.value!!
        assertEquals("1001-3", episode.vid)
        assertEquals(3, episode.collectionInfo?.order)
        assertEquals("https://media.shortplay.example/1001/3.mp4", episode.url)
    }

    @Test
    fun authorWorksLoadTheirPagesBeforeTheCurrentOne() {
        val vm = AuthorWorkFeedViewModel().apply { authorCode = "a01"; pageSize = 1 }
        // Starting at page 2 with pageSize 1 loads only the author's second work, 1002-1.
        vm.page = 2
        vm.request(true)
        settle { vm.getItemsCount() == 1 }
        assertEquals(listOf("1002-1"), vids(vm))

        // the page before goes to the front, and the one before that after it
        vm.beforePage = 1
        // loadBefore puts page beforePage in front and lowers beforePage from 1 to 0. At 0 the
        // second call loads nothing, and isLoadingBefore stays false.
        vm.loadBefore()
        settle { vm.getItemsCount() == 2 }
        assertEquals(listOf("1001-1", "1002-1"), vids(vm))
        assertEquals(0, vm.beforePage)
        vm.loadBefore()
        assertFalse(vm.isLoadingBefore)
    }

    @Test
    fun playTimeIsAddedToTheDramasHistory() {
        // The map serves as IMine's history: the proxy answers getLatestPlayedVideosOfCollection
        // from it, updateHistory writes into it, and every other method returns null.
        val history = mutableMapOf("1001" to PlayHistory("1001", 1000))
        putTestProvider(IMine.PATH, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMine::class.java)) { _, method, args ->
            when (method.name) {
                "getLatestPlayedVideosOfCollection" -> history[args[0]]
                "updateHistory" -> (args[0] as PlayHistory).let { history[it.playId] = it }
                else -> null
            }
        })
        // removeTestProvider runs in finally, so the route is put back even when an assertion
        // fails.
        try {
            val vm = RecommendFeedViewModel()
            vm.updatePlayDurationToHistory(500L, "1001")
            // a drama never played gets no history
            vm.updatePlayDurationToHistory(500L, "1002")
            // The 1000 ms already recorded plus 500 gives 1500.
            settle { history["1001"]!!.watchDuration == 1500L }
            assertNull(history["1002"])
        } finally {
            removeTestProvider(IMine.PATH)
        }
    }

    private fun events(vm: AbsFeedViewModel): MutableList<RequestEvent> =
        mutableListOf<RequestEvent>().also { list -> vm.loadMoreEvent.observeForever { list += it } }

    /**
     * orEmpty turns a null dataSource into an empty list.
     */
    private fun vids(vm: AbsFeedViewModel) = vm.dataSource.value.orEmpty().map { (it as VideoModel).vid }

    /** Waits for [done], the main looper's clock moving (refresh results wait 100 ms). */
    private fun settle(done: () -> Boolean) = idleUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }
}
