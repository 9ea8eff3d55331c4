/*
 * Checks the provider the incentive module reaches through redPackageProvider(). It must be this
 * module's RedPackageProvider, and it must forward to page view models, VideoStatusVM, the
 * watch-time store and the wallet. initTestApp runs first. A page is then started through the
 * TestActivities rule, so the provider has a top activity to resolve view models against.
 */
package com.torbedor.shortplay.player.player

import android.os.Looper
import com.torbedor.app.account.api.account
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.base.ActivityBase
import com.torbedor.incentive.redpackage.floatView.base.api.redPackageProvider
import com.torbedor.shortplay.feed.viewmodel.VideoStatusVM
import com.torbedor.utils.TestActivities
import com.torbedor.utils.initTestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RedPackageProviderTest {
    @get:Rule
    val server = TestServer()

    @get:Rule
    val activities = TestActivities()

    @Test
    fun theRoutedProviderGivesTheFloatsTheirPagesModelsEventsAndWatchTime() {
        val app = initTestApp()
        val provider = redPackageProvider()
        assertTrue(provider is RedPackageProvider)
        val page = activities.start(ActivityBase::class.java)

        // the page's own view models, also for a context that is not a page: the top one's
        assertSame(provider.createCoinTaskViewModel(page), provider.createCoinTaskViewModel(app))
        assertSame(provider.createCashTaskViewModel(page), provider.createCashTaskViewModel(null))

        // pops and the gold float go to the page's status model
        val status = VideoStatusVM.getVideoStatusVM(page)!!
        provider.exposeEvent(page, "pop_show", "float", "gold", "gold_window")
        provider.setGoldFloat(page, -1)
        // Idling the main looper lets the posted LiveData updates land before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val event = status.exposeEvent.value!!
        assertEquals(listOf("pop_show", "float", "gold", "gold_window"), listOf(event.eventName, event.position, event.content, event.windowName))
        // exposeEvent was given no account, so showAccount stays null.
        assertNull(event.showAccount)
        assertEquals(-1, status.showGoldFloat.value)

        // the first watch time of the day is kept
        provider.setTodayReadTime(0)
        provider.setTodayReadTime(5000)
        provider.setTodayReadTime(9000)
        assertEquals(5000, provider.todayReadTime)

        // the saved cash comes from the mine module's wallet
        account().register()
        // "none" is a marker that differs from any callback value, so idleUntil can tell when the
        // callback has run, even if it passes null.
        var cash: String? = "none"
        provider.getSavedCashAmount { cash = it }
        idleUntil { cash != "none" }
        assertEquals("0", cash)
        assertNull(provider.transact("any"))
    }
}
