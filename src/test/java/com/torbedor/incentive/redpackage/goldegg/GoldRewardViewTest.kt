package com.torbedor.incentive.redpackage.goldegg

import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.base.EvaActivity
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.IncentiveStandIns
import com.torbedor.incentive.redpackage.floatView.FloatManagerProxy
import com.torbedor.incentive.redpackage.floatView.GoldFloatView
import com.torbedor.incentive.redpackage.floatView.coinTask.PopUpManager
import com.torbedor.incentive.redpackage.floatView.coinTask.VideoTaskKVStorage
import com.torbedor.incentive.redpackage.floatView.floatManager.FloatManager
import com.torbedor.incentive.redpackage.goldegg.viewmodel.GoldTaskViewModel
import com.torbedor.incentive.redpackage.goldegg.viewmodel.VideoAgainAdViewModel
import com.torbedor.utils.TestActivities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GoldRewardViewTest {
    @get:Rule(order = 0)
    val server = TestServer()

    @get:Rule(order = 1)
    val standIns = IncentiveStandIns()

    @get:Rule(order = 2)
    val activities = TestActivities()

    private fun text(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    /**
     * Moves the main looper's clock forward, so the egg's and the offer's timed work comes due.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun theGoldEggOpensWhenItsSecondsAreWatchedAndItsAdLeadsToTheVideoAgainAndTheReward() {
        val activity = activities.start(EvaActivity::class.java)
        val layer = FrameLayout(activity).also { activity.setContentView(it) }
        val gold = GoldFloatView(activity)
        FloatManagerProxy.addFloatManager(activity, FloatManagerProxy.GOLD_FLOAT_VIEW, FloatManager().with(activity, gold, layer))
        val ads = VideoAgainAdViewModel.getViewModel(activity)!!
        val eggs = GoldTaskViewModel.getViewModel(activity)!!
        ads.loadVideoAgainAD()
        eggs.resume()
        // Waits for both server loads, the gold task and the video-again ad data.
        idleUntil { eggs.goldTaskLiveData.value != null && VideoTaskKVStorage.videoAgainAdData != null }
        // Two gold rounds remain, which makes the proxy show the gold float rather than the coin
        // float.
        assertEquals(2, VideoTaskKVStorage.goldTaskData?.goldFloatRemainder)

        // as the player page does: the gold float shows and follows the egg's seconds
        FloatManagerProxy.show(activity, ORIENTATION_PORTRAIT)
        assertEquals(View.VISIBLE, gold.visibility)
        eggs.taskProcess.observe(activity) { gold.setProgress(it) }
        eggs.videoStartPlay(activity)
        // After 4 s the float reads 1s, so the egg needs 5 s; the next second opens it.
        idleFor(4)
        assertEquals("1s", gold.findViewById<TextView>(R.id.tv_gold_egg).text.toString())
        idleFor(1)

        // the egg is opened at the server: its coins, and the ad that doubles them
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("+100", text(R.id.reward_amount))
        assertEquals("Watch a video to double it", text(R.id.watch_ad))
        // Opening the egg used one of the two rounds.
        assertEquals(1, VideoTaskKVStorage.goldTaskData?.goldFloatRemainder)
        assertEquals(true, PopUpManager.isPopShowing)

        // the ad is watched: the video-again offer counts down and opens its own ad
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.watch_ad).performClick()
        idleUntil { text(R.id.watch_ad) == "Watch one more for more coins" }
        assertEquals("3秒后进入广告", text(R.id.reward_tips2))
        // Four seconds cover the 3-second countdown into the second ad.
        idleFor(4)
        // the second ad ends the offers: the reward, and a button that closes
        idleUntil { text(R.id.watch_ad) == "我知道了" }
        assertEquals("恭喜获得", text(R.id.reward_tips))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.watch_ad).performClick()
        // The close button dismisses the last dialog and clears the pop flag.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(PopUpManager.isPopShowing)
    }
}
