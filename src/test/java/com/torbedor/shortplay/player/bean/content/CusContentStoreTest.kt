/*
 * Tests how theater content fetched through TheaterContentGroupFragRepo becomes local models, and
 * how a CusContentStore grows and shrinks across pages. Every store comes from page, which blocks
 * on the first value of fetchTheaterListFlow for channel selected_zy543f7b. The ids, names and
 * counts asserted therefore follow what the TestServer rule serves for pages 1 and 2. MMKV is
 * initialized before each test.
 */
package com.torbedor.shortplay.player.bean.content

import com.tencent.mmkv.MMKV
import com.torbedor.app.contentstore.model.local.LocalChannelItemModel
import com.torbedor.app.contentstore.model.local.LocalTag
import com.torbedor.app.net.TestServer
import com.torbedor.shortplay.player.ui.fragment.theader_page.TheaterContentGroupFragRepo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CusContentStoreTest {
    @get:Rule
    val server = TestServer()

    private val repo = TheaterContentGroupFragRepo()
    /**
     * These are the component types passed to appendNewPageData and trimToExposedItems.
     * billboard_1_ranking is left out so a later call can show that it is filtered.
     */
    private val boards = arrayOf(CusContentStore.billboard_3_N, CusContentStore.billboard_one_feed, CusContentStore.billboard_3_n_feed)

    @Before
    fun setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun theServersBoardsBecomeLocalSections() {
        // The null channel item is dropped and only the real one converts, which single()
        // enforces.
        val channel = CusDataConvert.convertChannelModel(
            CusChannelModel(listOf(null, CusChannelItemModel(key = "selected_zy543f7b", title = "Picks")))
        ).single()
        assertEquals(LocalChannelItemModel("selected_zy543f7b", "Picks", "", "", ""), channel)

        val store = page(1)
        // An extra section with no dramas and a null drama in the first section check that
        // convertPlayModel skips both.
        store.section!!.add(CusLocalSection(id = "empty", componentType = CusContentStore.billboard_3_N))
        store.section!![0].shortPlayerList.add(null)
        val sections = CusDataConvert.convertPlayModel(channel, store)

        // a board keeps its dramas, a one-feed board gives one section a drama, an empty board none
        assertEquals(listOf("s1", "s2", "s2"), sections.map { it.id })
        assertEquals(listOf(1004L, 1001L, 1002L), sections[0].shortPlayerList.map { it.id })
        assertEquals(listOf(listOf(1003L), listOf(1005L)), sections.drop(1).map { s -> s.shortPlayerList.map { it.id } })
        val play = sections[0].shortPlayerList[1]
        assertEquals("Return of the Heiress", play.shortPlayName)
        assertEquals(listOf(LocalTag("romance"), LocalTag("revenge")), play.contentTag)
        assertEquals(CusContentStore.billboard_3_N, play.componentType)
        // assertSame shows a converted drama holds the same channel instance that was passed in.
        assertSame(channel, play.channelItemModel)
        assertEquals("", play.movieClipsCover)

        // A null store converts to an empty list rather than failing.
        assertEquals(emptyList<Any>(), CusDataConvert.convertPlayModel(channel, null))
    }

    @Test
    fun laterPagesAppendTheirBoardsAndTheUnseenOnesAreTrimmed() {
        val store = page(1)
        store.appendNewPageData(boards, page(2))
        assertEquals(listOf("s1", "s2", "s3"), store.section!!.map { it.id })
        // After appending, the page info follows the appended page, 2.
        assertEquals(2, store.pageInfo?.curPage)
        // only boards of the wanted types are appended
        store.appendNewPageData(arrayOf(CusContentStore.billboard_1_ranking), page(2))
        assertEquals(3, store.section!!.size)

        // positions 0..2 are s1's dramas, 3..4 s2's: up to position 3 keeps one drama of s2
        store.trimToExposedItems(3, boards)
        assertEquals(listOf("s1", "s2"), store.section!!.map { it.id })
        assertEquals(listOf(1003L), store.section!![1].shortPlayerList.map { it?.id })

        // the first page replaces what there was, banners included
        store.appendNewPageData(boards, page(1))
        assertEquals(listOf("s1", "s2"), store.section!!.map { it.id })
        assertEquals(listOf(1004L), store.banner_list!!.single().shortPlayerList.map { it?.id })
    }

    @Test
    fun aDramaBecomesAVideoAtTheEpisodeTheUserGotTo() {
        val drama = page(1).section!![0].shortPlayerList[0]!!
        // toVideoItem uses the drama id as both vid and playId. With no read progress it starts at
        // episode 1, and currentCount 3 comes from the drama's data. Setting
        // CusReadProgressEpisode(2) moves the order to 2.
        val video = drama.toVideoItem()!!
        assertEquals("1004", video.vid)
        assertEquals("1004", video.collectionInfo?.playId)
        assertEquals(1, video.collectionInfo?.order)
        assertEquals(3, video.collectionInfo?.currentCount)
        drama.readProgressEpisode = CusReadProgressEpisode(2)
        assertEquals(2, drama.toVideoItem()!!.collectionInfo?.order)
    }

    private fun page(number: Int): CusContentStore = runBlocking {
        repo.fetchTheaterListFlow("selected_zy543f7b", "hot", "1", null, number, null, null).first()
    }
}
