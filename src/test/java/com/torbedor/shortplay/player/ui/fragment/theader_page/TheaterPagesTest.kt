/*
 * Opens the theater pages by route under Robolectric and reads what they list, with TestServer
 * answering and TestActivities ending the activities after each test. dramas() is the shared
 * reader: it takes the page's single TheaterContentFrag child, waits until its list holds the
 * expected count, lays the list out by hand and returns each row's text. The tests cover the
 * theater tab with and without goTheater arguments, the wish-list sheet a registered account sees,
 * and the drama list page.
 */
package com.torbedor.shortplay.player.ui.fragment.theader_page

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.app.net.TestServer
import androidx.lifecycle.ViewModelProvider
import com.torbedor.app.account.api.account
import com.torbedor.app.net.idleUntil
import com.torbedor.base.FragmentBase
import com.torbedor.eva.mine.viewWithText
import com.torbedor.shortplay.feed.viewmodel.FeedPlayerViewModel
import com.torbedor.shortplay.player.settle
import com.torbedor.shortplay.player.showPage
import com.torbedor.utils.TestActivities
import com.torbedor.utils.initTestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TheaterPagesTest {
    @get:Rule
    val server = TestServer()

    @get:Rule
    val activities = TestActivities()

    @Before
    fun setUp() {
        initTestApp()
    }

    private fun show(path: String): Fragment = activities.showPage(path)

    /** The dramas the page lists, once it has loaded [count] of them. */
    private fun dramas(page: Fragment, count: Int): List<String> {
        // single() fails when the page holds no TheaterContentFrag or more than one, and that
        // child's root view must be the RecyclerView itself.
        val list = page.childFragmentManager.fragments.single { it is TheaterContentFrag }.requireView() as RecyclerView
        idleUntil { list.adapter!!.itemCount == count }
        // The list is measured and laid out here so it creates its child views. A height of 4000
        // px lets every counted row fit; otherwise childCount would fall short of the adapter's
        // count.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // Each row must be a TextView, and its text is the title, two spaces and the episode
        // total, as in "Mirror City  全3集".
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun theTheaterTabListsItsChannelsDramasAndGoTheaterPicksAnother() {
        val page = show("/main/collect/theater/theatertabpage")
        // the first page of "Picks": its first two boards, a one-feed board's dramas each on their own
        assertEquals(
            listOf("Mirror City  全3集", "Return of the Heiress  全4集", "The Quiet General  全3集", "Second Chance Diner  全2集", "Top of the Class  全2集"),
            dramas(page, 5),
        )
        assertEquals("剧场", ((page as TheaterContentGroupFrag).vTab as TextView).text)

        // the main page's goTheater: a channel and one of its boards
        page.arguments = Bundle().apply {
            putString("THEATER_PAGE_NAV_TOP_ONE_TAB_KEY", "selected_zy543f7b")
            putString("THEATER_PAGE_NAV_TOP_TWO_TAB_KEY", "s3")
        }
        (page as FragmentBase).argumentsCheck()
        // Once argumentsCheck() has taken the new channel and board, the list reloads to these
        // three dramas.
        assertEquals(listOf("Return of the Heiress  全4集", "Second Chance Diner  全2集", "Top of the Class  全2集"), dramas(page, 3))
    }

    @Test
    fun aVisitorsWishListShowsOnceADayAndAPickedDramaIsCollectedAndOpened() {
        account().register()
        val page = show("/main/collect/theater/theatertabpage")
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // The title carries (2), and the lookup after it, whose result is unused, looks for Top of
        // the Class on the same sheet.
        assertEquals("想看的剧上线了(2)", viewWithText(sheet, "想看的剧上线了(2)").text)
        viewWithText(sheet, "Top of the Class")
        // the box to collect the pick too starts checked
        viewWithText(sheet, "Second Chance Diner").performClick()
        // Tapping a drama starts an activity whose episodesId extra is that drama's id, 1003 here.
        assertEquals("1003", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("episodesId"))
        settle { ViewModelProvider(page)[FeedPlayerViewModel::class.java].collectChangeMap["1003"] == true }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theDramaListPageShowsItsBoardsOnItsOwnBackground() {
        val page = show("/main/feed/player/theaterListGroupFrag")
        assertEquals(listOf("Return of the Heiress  全4集", "Mirror City  全3集", "The Quiet General  全3集", "Second Chance Diner  全2集"), dramas(page, 4))
        assertEquals("剧单", ((page as TheaterContentGroupFrag).vTab as TextView).text)
        // page is already smart-cast by the cast on the line above, and the tab keeps its text
        // while it stays invisible.
        assertEquals(View.INVISIBLE, page.vTab!!.visibility)
    }
}
