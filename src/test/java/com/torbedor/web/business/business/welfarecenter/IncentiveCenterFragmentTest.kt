/*
 * Puts the welfare tab, fetched from the Router as the main pager gets it, into a plain activity.
 * It checks that the tab's WebView loads the power-up config's welfare URL once getConfig() runs,
 * and then the red-packet URL.
 */
package com.torbedor.web.business.business.welfarecenter

import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.torbedor.app.account.api.account
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.router.api.Router
import com.torbedor.utils.TestActivities
import com.torbedor.utils.initTestApp
import com.torbedor.web.business.utils.ThirdWebUtil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncentiveCenterFragmentTest {
    @get:Rule
    val server = TestServer()

    @get:Rule
    val activities = TestActivities()

    @Test
    fun theWelfareTabLoadsTheWelfareUrlOfThePowerUpConfigAndOpensItsRedPacket() {
        initTestApp()
        // The flag is shared static state, so it is reset before the config request.
        ThirdWebUtil.requestPowerUpEnd = false
        account().register()

        // the tab as MainActivity's pager gets it from the router
        val tab = Router.getInstance().getFragment("/main/web/welfare/") as IncentiveCenterFragment
        val activity = activities.start(FragmentActivity::class.java)
        // commitNow() creates the fragment's view before requireView() on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        val web = shadowOf(tab.requireView() as WebView)

        ThirdWebUtil.getConfig()
        val welfare = "https://h5.shortplay.example/sukan-playlet/qukane/welfare.html?"
        idleUntil { web.lastLoadedUrl == welfare }

        tab.openRed()
        // openRed() appends redPacket=open directly after the welfare URL's trailing ?.
        assertEquals(welfare + "redPacket=open", web.lastLoadedUrl)
    }
}
