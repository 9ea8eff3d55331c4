/*
 * Tests CoinTaskViewModel against the TestServer rule, with an account registered there. The model
 * loads the day's circles for a given watch time and shows progress toward the next circle in
 * taskProcess. It posts each circle's coins to perCircleFinish when the server pays that circle.
 * Played time adds to durationTime only between videoStartPlay and videoStopPlay. A watch time
 * past every circle claims them all in turn, and the server keeps those claims for another model.
 */
package com.torbedor.incentive.redpackage.floatView.coinTask

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.torbedor.app.account.api.account
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.CoinTaskViewModel
import com.torbedor.utils.TestActivities
import com.torbedor.utils.initTestApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoinTaskViewModelTest {
    @get:Rule
    val server = TestServer()

    @get:Rule
    val activities = TestActivities()

    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        initTestApp()
        account().register()
        activity = activities.start(FragmentActivity::class.java)
    }

    /**
     * One model per activity, so the observers bound to activity see the same model.
     */
    private fun model() = ViewModelProvider(activity).get(CoinTaskViewModel::class.java)

    @Test
    fun watchingFillsTheRingAndTheServerPaysEachCircleReached() {
        val vm = model()
        val paid = ArrayList<Int>()
        vm.perCircleFinish.observe(activity) { paid += it }
        vm.loadAllVideoTask(25_000)
        idleUntil { vm.taskStatus == 0 }
        // circle 1 ends at 30 s: 25 s is 83 % of it
        assertEquals(83, vm.taskProcess.value!!.progress.toInt())
        assertEquals(10, vm.taskProcess.value!!.coinNum)

        // Play resumes from 25 s; five seconds of looper time reach 30 s, the end of circle 1.
        vm.videoStartPlay(activity, 25_000, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil { paid == listOf(10) }
        assertEquals(1, vm.currentToaCircle)
        // With circle 1 paid, taskProcess moves on to circle 2, worth 20 coins.
        assertEquals(20, vm.taskProcess.value!!.coinNum)

        // paused, the watch time stands still
        vm.videoStopPlay()
        val stopped = vm.durationTime
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(stopped, vm.durationTime)
    }

    @Test
    fun aDayPastEveryCircleClaimsThemInTurnAndTheServerKeepsTheClaims() {
        val vm = model()
        val paid = ArrayList<Int>()
        vm.perCircleFinish.observe(activity) { paid += it }
        // 200 s is past every circle, so the three circles are claimed one after another: 10 + 20
        // + 30 = 60 coins.
        vm.loadAllVideoTask(200_000)
        idleUntil { vm.allIsRewarded.value == true }
        assertEquals(listOf(10, 20, 30), paid)
        assertEquals(60, vm.allCircleFinish.value)
        assertEquals(1, vm.taskStatus)

        // another page's model finds them all rewarded, and claims nothing
        val again = CoinTaskViewModel()
        again.loadAllVideoTask(200_000)
        idleUntil { again.taskStatus == 1 }
        assertEquals(true, again.allIsRewarded.value)
    }
}
