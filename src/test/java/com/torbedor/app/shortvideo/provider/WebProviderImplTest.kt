/*
 * Exercises the web provider's entry points inside Robolectric, using a local test server rule and
 * an activity rule. The tests cover opening full and half H5 pages, which they check through the
 * started intents. They also cover reading user info and login state from the account store, a
 * failed visitor retry, and reward ad replies that reach a callback. Every test starts from
 * initTestApp, and answers that arrive later are waited for with idleUntil on the main looper.
 */
package com.torbedor.app.shortvideo.provider

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.torbedor.app.account.api.account
import com.torbedor.app.net.HOST_PROPERTY
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.app.shortvideo.R
import com.torbedor.base.EvaActivity
import com.torbedor.eva.web.api.Callback
import com.torbedor.eva.web.api.webProvider
import com.torbedor.utils.TestActivities
import com.torbedor.utils.initTestApp
import com.torbedor.web.business.business.AppH5Activity
import com.torbedor.web.business.business.AppHalfH5Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebProviderImplTest {
    /**
     * Gives each test its own local server; its baseUrl lets a test point the host property at a
     * path that does not answer.
     */
    @get:Rule
    val server = TestServer()

    /**
     * Starts activities for a test so that intents they launch can be read through their shadows.
     */
    @get:Rule
    val activities = TestActivities()

    @Before
    fun setUp() {
        // Runs before each test, so webProvider() and account() are used only after the app is set
        // up.
        initTestApp()
    }

    @Test
    fun startToH5OpensTheH5PageAtItsUrlUnderItsTitle() {
        // The H5 intent is read from this page's started activities, so a page has to be running
        // before startToH5 is called.
        val page = activities.start(EvaActivity::class.java)
        webProvider().startToH5("https://h5.shortplay.example/a.html", "Rules")
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(AppH5Activity::class.java.name, intent.component?.className)

        // Starts a real AppH5Activity from the captured intent, so that its web view, title and
        // title bar show what the intent carried.
        val h5 = activities.start(AppH5Activity::class.java, intent)
        assertEquals("https://h5.shortplay.example/a.html", shadowOf(h5.findViewById<WebView>(R.id.h5_web)).lastLoadedUrl)
        assertEquals("Rules", h5.findViewById<TextView>(R.id.h5_title).text.toString())
        assertEquals(View.VISIBLE, h5.findViewById<View>(R.id.h5_title_bar).visibility)

        // the half page, without a title bar
        webProvider().startToDialogH5("https://h5.shortplay.example/b.html", "", false, null)
        // getBooleanExtra defaults to true, so the false check below passes only if the intent
        // really carries showHeader as false.
        val half = shadowOf(page).nextStartedActivity
        assertEquals(AppHalfH5Activity::class.java.name, half.component?.className)
        assertEquals("https://h5.shortplay.example/b.html", half.getStringExtra("url"))
        assertFalse(half.getBooleanExtra("showHeader", true))
    }

    @Test
    fun userInfoAndLoginAnswerFromTheAccountStore() {
        // Registering puts a user in the account store; getUserInfo reports that name, yet isLogin
        // stays false, so registration alone does not count as being logged in.
        account().register()
        val user = webProvider().getUserInfo()
        assertEquals(account().name, user.getString("name"))
        assertEquals(false, webProvider().isLogin)
    }

    @Test
    fun aVisitorsRetryAnswersFalseWhenItsRegistrationFails() {
        // The host now points at a path the server does not serve, so the visitor registration
        // behind the retry fails.
        System.setProperty(HOST_PROPERTY, server.baseUrl + "/gone")
        val answers = ArrayList<Boolean>()
        webProvider().webRetryClick { answers += it }
        // The retry answers later, so the main looper runs until an answer arrives; exactly one
        // answer, false, is expected.
        idleUntil { answers.isNotEmpty() }
        assertEquals(listOf(false), answers)
    }

    @Test
    fun aRewardAdsRepliesReachTheCallbackWithTheirOwnArguments() {
        val replies = ArrayList<String>()
        // Only the transact command is set; each reply names its step in its own reward_action.
        val request = Bundle().apply { putString("transact_command", "COMMAND_DRAW_REWARD_BUTTON_CLICK") }
        webProvider().adTransact(request, object : Callback {
            override fun onReply(reply: Bundle?, vararg obj: Any?) {
                replies += "${reply?.getString("reward_action")} ${obj.size}"
            }
        })
        // Waits for all three replies, which must come in the order show, watch success, finish,
        // each with zero vararg arguments.
        idleUntil { replies.size == 3 }
        assertEquals(listOf("reward_video_on_show 0", "reward_video_watch_success 0", "reward_video_finish 0"), replies)
    }
}
