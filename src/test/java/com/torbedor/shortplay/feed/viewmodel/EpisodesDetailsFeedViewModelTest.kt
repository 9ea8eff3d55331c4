/*
 * Robolectric tests of EpisodesDetailsFeedViewModel against the test server. They cover starting a
 * drama at its play record, the episode chooser, the end-of-drama recommendation and a drama
 * opened from the feed. They also cover FeedPlayerViewModel collecting dramas and
 * CollectFeedViewModel listing them. Each test starts with MMKV, the VOD SDK and a registered
 * visitor. Answers arrive on the main looper, so settle moves its clock in 100 ms steps while
 * idleUntil waits for a condition on LiveData or on the data source.
 */
package com.torbedor.shortplay.feed.viewmodel

import android.os.Looper
import com.tencent.mmkv.MMKV
import com.torbedor.app.account.api.account
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.app.vod.scene.VodSdk
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.shortplay.player.bean.PlayEndRecommendBean
import com.torbedor.shortplay.player.data.RequestEvent
import com.torbedor.shortplay.player.sync.PlayProgressSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class EpisodesDetailsFeedViewModelTest {
    @get:Rule
    val server = TestServer()

    /**
     * A field, so JUnit's new test instance per test gives each test a fresh view model.
     */
    private val vm = EpisodesDetailsFeedViewModel()

    @Before
    fun setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        VodSdk.init()
        account().register()
    }

    @Test
    fun theDramaStartsAtItsPlayRecordWithItsEpisodesAndPages() {
        // The record is reported first so that getPlayRecord finds sort 3 for drama 1001;
        // runBlocking waits for the suspend call to finish.
        runBlocking { UpdatePlayVM.reportPlayRecord(hashMapOf("play_id" to "1001", "sort" to "3")) }
        vm.getPlayRecord(1001, 1)
        settle { vm.playRecordOrder.value != null }
        assertEquals(3, vm.playRecordOrder.value)
        assertEquals(1001, vm.lastPlayId)

        val events = mutableListOf<RequestEvent>().also { list -> vm.loadMoreEvent.observeForever { list += it } }
        // With order 3 current, the loaded list holds episodes 1 to 4 and getInitIndex gives 2,
        // the zero-based position of episode 3.
        vm.updateCurrentOrder(3)
        vm.requestPlayVideos(1001, 1, 30, "scene_refresh")
        settle { events.lastOrNull() is RequestEvent.Success }
        assertEquals(listOf("1001-1", "1001-2", "1001-3", "1001-4"), vm.dataSource.value!!.map { (it as VideoModel).vid })
        assertEquals(2, vm.getInitIndex())
        // playIdForPageData is keyed by play id and then by page; page 1 of 1001 carries the
        // drama's fee mode and name.
        val page = vm.playIdForPageData[1001]!![1]!!
        assertEquals(0, page.fee_mode)
        assertEquals("Return of the Heiress", page.name)

        // an episode that failed to play is fetched again, and its position told
        val second = vm.dataSource.value!![1] as ExternalVideoModel
        // The url is emptied so that the refetched url can be seen set on this same object.
        second.url = ""
        vm.refreshEpisodesByOrder("1001", arrayListOf(2))
        settle { vm.updateVideoModels.value != null }
        // refreshEpisodesByOrder takes episode orders, while updateVideoModels reports list
        // positions: order 2 comes back as index 1.
        assertEquals(arrayListOf(1), vm.updateVideoModels.value)
        assertEquals("https://media.shortplay.example/1001/2.mp4", second.url)
    }

    @Test
    fun theChooserListsEveryEpisodeAndHandsOnThePick() {
        vm.requestPlayVideos(1002, 1, 30, "scene_refresh")
        settle { vm.getItemsCount() == 3 }
        vm.currentPlayId = 1002
        vm.currentVideoCount = 5
        // With currentVideoCount 5 and three episodes loaded, refreshDialogData fills the chooser
        // up to five.
        vm.refreshDialogData()
        val episodes = vm.episodes()
        assertEquals(listOf(1, 2, 3, 4, 5), episodes.map { (it as VideoModel).collectionInfo?.order })
        // loaded episodes are the feed's own
        assertTrue(episodes[0] === vm.dataSource.value!![0])
        // Picking the fifth item publishes its order, 5, on playChooseOrder.
        vm.onChooseEpisode(episodes[4])
        assertEquals(5, vm.playChooseOrder.value)
    }

    @Test
    fun theDramasEndBringsARecommendationPageOnce() {
        vm.requestPlayVideos(1003, 1, 30, "scene_refresh")
        settle { vm.getItemsCount() == 2 }
        // Drama 1005's record is reported first, so the recommendation carries it as historyData.
        runBlocking { UpdatePlayVM.reportPlayRecord(hashMapOf("play_id" to "1005", "sort" to "1")) }
        vm.triggerEndRecommend(1003, "The Last Train")
        settle { vm.currentRecommendData.value != null }
        val recommend = vm.currentRecommendData.value!!
        assertEquals(listOf("1001", "1002", "1004"), recommend.list!!.map { it.id })
        assertEquals("1005", recommend.data?.historyData?.playId)

        // the page sees the recommendation: it follows the episodes, once
        vm.currentRecommendDataObserve!!.onChanged(recommend)
        vm.currentRecommendDataObserve!!.onChanged(recommend)
        assertEquals(3, vm.getItemsCount())
        assertTrue(vm.isCurrentItemRecommend(2))

        // hideRecommendContent clears the LiveData and removes every PlayEndRecommendBean from the
        // list.
        vm.hideRecommendContent()
        assertEquals(null, vm.currentRecommendData.value)
        assertFalse(vm.dataSource.value!!.any { it is PlayEndRecommendBean })
    }

    @Test
    fun theFeedsEpisodeIsShownFirstWhenItOpensThePlayer() {
        val opened = ExternalVideoModel().apply {
            vid = "1004-2"
            collectionInfo = com.torbedor.app.vod.scene.data.model.CollectionInfo(playId = "1004", order = 2)
        }
        // The pending item belongs to 1004: initPendingData with 1003 leaves isFromFeed false,
        // while with 1004 the item becomes the whole list and the drama gets a page entry.
        PlayProgressSync.setPendingVideoItem(opened)
        vm.initPendingData("1003")
        assertFalse(vm.isFromFeed())
        vm.initPendingData("1004")
        assertTrue(vm.isFromFeed)
        assertEquals(listOf(opened), vm.dataSource.value)
        assertTrue(vm.playIdForPageData.containsKey(1004))

        // the feed's sync flag is one, under both its names
        PlayProgressSync.feedSync = true
        assertTrue(PlayProgressSync.isFeedSync)
        PlayProgressSync.isFeedSync = false
        assertFalse(PlayProgressSync.feedSync)
    }

    @Test
    fun collectedDramasComeBackThroughTheCollectFeedLatestFirst() {
        val player = FeedPlayerViewModel()
        player.collect("a01", "1002")
        settle { player.collectChangeMap["1002"] == true }
        player.collect("a02", "1004")
        settle { player.collectChangeMap["1004"] == true }
        // With pageSize 1 each request brings one drama. After the refresh the cursor is 1, and
        // loadMore brings the next; the latest collected comes first, so 1004 precedes 1002.
        val feed = CollectFeedViewModel().apply { pageSize = 1 }
        feed.refresh()
        settle { feed.getItemsCount() == 1 }
        assertEquals(1L, feed.cursor)
        feed.loadMore()
        settle { feed.getItemsCount() == 2 }
        assertEquals(listOf("1004-1", "1002-1"), feed.dataSource.value!!.map { (it as VideoModel).vid })
        assertTrue(feed.dataSource.value!!.all { (it as VideoModel).collect?.status == true })
    }

    /**
     * Moves the main looper's clock 100 ms before each check, so delayed posts run while idleUntil
     * waits for done.
     */
    private fun settle(done: () -> Boolean) = idleUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }
}
