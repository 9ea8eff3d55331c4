/*
 * Robolectric test of SmallAmountNotifyManager: it fetches and claims the first done step only
 * once a visitor is registered, shows the result as a dialog, and lets that dialog close itself
 * after AUTO_DISMISS_DURATION. setUp marks the main page as shown, which the notice waits for.
 * tearDown releases the manager and clears that flag, so no notice or launch check is left over
 * for the next test. Progress is read through shouldRetryFetchOnRegisterSuccess and
 * PopManager.isSmallAmountNotifyShowing.
 */
package com.torbedor.incentive.redpackage.smallamount

import android.os.Looper
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.torbedor.app.account.api.account
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.base.EvaActivity
import com.torbedor.base.pop.PopManager
import com.torbedor.incentive.redpackage.R
import com.torbedor.utils.ActivityStack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmallAmountNotifyManagerTest {
    @get:Rule
    val server = TestServer()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        MMKV.initialize(app)
        ActivityStack.getInstance().init(app)
        PopManager.hasShowMainPage = true
    }

    /** As a new process has it: no main page, so a launch check still running from an earlier test (the update pop's timeout) ends without marking the pop done. */
    @After
    fun tearDown() {
        SmallAmountNotifyManager.release()
        PopManager.hasShowMainPage = false
    }

    @Test
    fun theFirstDoneStepIsClaimedAndShownAsABannerForFiveSeconds() {
        val page = Robolectric.buildActivity(EvaActivity::class.java).setup()
        // No visitor yet: nothing is fetched until registration.
        SmallAmountNotifyManager.tryShow()
        // Before registration tryShow fetches nothing and flags a retry for when registration
        // succeeds.
        assertTrue(SmallAmountNotifyManager.shouldRetryFetchOnRegisterSuccess())

        account().register()
        SmallAmountNotifyManager.tryShow()
        // getLatestDialog may be null until the claim's answer arrives, hence the safe call.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // 30 fen claimed from the server's first step (watched 0 episodes)
        assertEquals("0.30元收款成功，可提现至微信", dialog.findViewById<TextView>(R.id.tv_amount_title).text.toString())
        // A successful show clears the retry flag.
        assertFalse(SmallAmountNotifyManager.shouldRetryFetchOnRegisterSuccess())
        assertTrue(PopManager.isSmallAmountNotifyShowing())

        // Moving the main looper's clock by exactly AUTO_DISMISS_DURATION ms is enough for the
        // dialog to close and for PopManager to stop counting it as showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SmallAmountNotifyDialog.AUTO_DISMISS_DURATION.toLong()))
        assertFalse(dialog.isShowing)
        assertFalse(PopManager.isSmallAmountNotifyShowing())
        page.destroy()
    }
}
