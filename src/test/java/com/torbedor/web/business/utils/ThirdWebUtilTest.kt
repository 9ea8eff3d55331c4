/*
 * Runs ThirdWebUtil's power-up config request against TestServer and checks what it leaves behind:
 * the welfare URL, the stored sign, the A/B result and the listener call. It also checks how
 * getThirdUrl and showWelfareHalf build URLs from that state. Each test waits on
 * requestPowerUpEnd, which setUp resets. setUp also installs a listener that counts its calls in
 * closed, so a test can see that the waiter is released exactly once, whether the request succeeds
 * or fails.
 */
package com.torbedor.web.business.utils

import com.torbedor.app.account.api.account
import com.torbedor.app.net.HOST_PROPERTY
import com.torbedor.app.net.LocalServer
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.base.EvaActivity
import com.torbedor.utils.TestActivities
import com.torbedor.utils.initTestApp
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.web.business.business.AppH5Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThirdWebUtilTest {
    @get:Rule
    val server = TestServer()

    @get:Rule
    val activities = TestActivities()

    /**
     * JUnit makes a new instance for each test, so the count starts at 0 in every one.
     */
    private var closed = 0

    @Before
    fun setUp() {
        initTestApp()
        ThirdWebUtil.requestPowerUpEnd = false
        ThirdWebUtil.requestStatusListener = ThirdWebUtil.OnRequestStatusListener { closed++ }
        account().register()
    }

    @Test
    fun thePowerUpConfigGivesTheWelfareUrlTheThirdUrlsAndTheSignThatRewritesThem() {
        ThirdWebUtil.getConfig()
        idleUntil { ThirdWebUtil.requestPowerUpEnd }
        assertEquals("https://h5.shortplay.example/sukan-playlet/qukane/welfare.html?", ThirdWebUtil.getWelfareURL())
        assertEquals(1, closed)

        // the server's sign for this visitor is kept and replaces usr (and drops ku) on a registered page
        val sign = SPHelperTemp.getInstance().getString(ThirdWebUtil.SIGN_USER, "")
        assertTrue(sign.isNotEmpty())
        val params = HashMap<String, String>()
        assertEquals(
            "https://h5.shortplay.example/sukan-playlet/qukane/withdraw/index.html?hideNav=true&usr=$sign",
            ThirdWebUtil.getThirdUrl("https://h5.shortplay.example/sukan-playlet/qukane/withdraw/index.html?hideNav=true&usr=old&ku=1", params)
        )
        // getThirdUrl also puts the sign into the given map under usr.
        assertEquals(sign, params["usr"])
        // a page that is not registered stays as it is
        assertEquals("https://other.example/a.html?usr=old", ThirdWebUtil.getThirdUrl("https://other.example/a.html?usr=old", null))
    }

    @Test
    fun aFailedConfigRequestKeepsTheWelfareUrlAndStillReleasesItsWaiter() {
        val before = ThirdWebUtil.welfareURL
        // This sends the config request to a /gone path under the test server, where it fails.
        System.setProperty(HOST_PROPERTY, server.baseUrl + "/gone")
        ThirdWebUtil.getConfig()
        idleUntil { ThirdWebUtil.requestPowerUpEnd }
        assertEquals(before, ThirdWebUtil.welfareURL)
        assertEquals(1, closed)
    }

    @Test
    fun aFailedSignRequestLeavesTheRestOfTheConfigRead() {
        // idleUntil runs inside use so the local server is still open while the request is in
        // flight.
        LocalServer().use { local ->
            // no sign endpoint: it answers 404
            local.answer(ThirdWebUtil.INIT_CONFIG_PATH, text = """{"code":0,"msg":"ok","body":{"short_video_result":"b7",
                "third_welfare":{"third_welfare_url":"https://h5.example/w.html","is_third_welfare":false,"third_url_list":[]}}}""")
            ThirdWebUtil.getConfig()
            idleUntil { ThirdWebUtil.requestPowerUpEnd }
        }
        // short_video_result from the config body still ends up as abTestResult although the sign
        // request failed.
        assertEquals("b7", ThirdWebUtil.abTestResult)
    }

    @Test
    fun theWelfarePageOpensFullScreenWithItsParametersWithoutAHalfScreenConfig() {
        val page = activities.start(EvaActivity::class.java)
        ThirdWebUtil.welfareURL = "https://h5.shortplay.example/welfare.html?"
        ThirdWebUtil.showWelfareHalf(true, "short_play_cash")
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(AppH5Activity::class.java.name, intent.component?.className)
        // The welfare URL ends with ?, so hideNav, comeFrom=half, isPlayer and the task_type given
        // above follow it directly.
        assertEquals(
            "https://h5.shortplay.example/welfare.html?hideNav=true&comeFrom=half&isPlayer=true&task_type=short_play_cash",
            intent.getStringExtra("url")
        )
    }
}
