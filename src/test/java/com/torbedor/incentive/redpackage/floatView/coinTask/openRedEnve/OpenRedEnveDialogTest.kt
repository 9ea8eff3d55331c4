/*
 * Walks the red envelope from the avatar float through to its reward. The rules run in order: the
 * test server first, then IncentiveStandIns, which registers a visitor at that server, then the
 * activities. The coin task model loads the envelope data into AllVideoTaskManager, the float
 * shows its envelope, and the opened dialog counts the three videos down with each draw click. The
 * third click claims the coins at the server, opens the reward dialog in place of the envelope
 * one, clears the data and hides the float's envelope.
 */
package com.torbedor.incentive.redpackage.floatView.coinTask.openRedEnve

import android.view.View
import android.widget.TextView
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.base.EvaActivity
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.IncentiveStandIns
import com.torbedor.incentive.redpackage.floatView.AvatarFloatView
import com.torbedor.incentive.redpackage.floatView.coinTask.AllVideoTaskManager
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.CoinTaskViewModel
import com.torbedor.utils.TestActivities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OpenRedEnveDialogTest {
    @get:Rule(order = 0)
    val server = TestServer()

    @get:Rule(order = 1)
    val standIns = IncentiveStandIns()

    @get:Rule(order = 2)
    val activities = TestActivities()

    /**
     * Reads from the newest dialog, which becomes the reward dialog once that has opened.
     */
    private fun latestText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    @Test
    fun theRedEnvelopeShowsTheServersTaskCountsEachWatchedAdAndPaysTheServersCoins() {
        val activity = activities.start(EvaActivity::class.java)
        val float = AvatarFloatView(activity)
        CoinTaskViewModel.getViewModel(activity)!!.loadTaskDataById()
        idleUntil { AllVideoTaskManager.redEnvelopeData != null }
        // The data arrived after the float was built, so the float is refreshed to show the
        // envelope.
        float.reFreshRedEnvelopeView()
        assertEquals(View.VISIBLE, float.findViewById<View>(R.id.tv_red_envelope).visibility)

        float.openRedEnvelope()
        // Kept so later clicks reach the envelope dialog and the end of the test can check it
        // closed.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("888", latestText(R.id.Id_withdraw_coin_count))
        assertEquals("看3个视频领取", latestText(R.id.Id_red_envelopes_bt))

        // each reward ad the stand-in plays counts once (the login before it keeps the account)
        for (left in listOf(2, 1)) {
            dialog.findViewById<View>(R.id.Id_button_draw).performClick()
            idleUntil { latestText(R.id.Id_red_envelopes_bt) == "看${left}个视频领取" }
        }
        dialog.findViewById<View>(R.id.Id_button_draw).performClick()
        // the last one claims the envelope: the server's coins show in the business reward view
        idleUntil { ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing }
        assertFalse(dialog.isShowing)
        assertEquals("+888", latestText(R.id.reward_amount))
        assertEquals("我知道了", latestText(R.id.watch_ad))
        assertNull(AllVideoTaskManager.redEnvelopeData)
        assertEquals(View.GONE, float.findViewById<View>(R.id.tv_red_envelope).visibility)
    }
}
