/*
 * Robolectric tests of NewUserTaskView, the new-user gift dialog. Before each test the task is
 * loaded from the test server through NewUserTaskVm, an EvaActivity is started, and the view is
 * built with setTotalMoney and shown. The rules run in the given order, so the server is up before
 * the other rules and setUp make requests. The tests click the view's buttons and check the ticker
 * text, the intent the view starts, whether the view is showing, and the MMKV flag that marks the
 * retention offer as shown.
 */
package com.torbedor.incentive.redpackage.newusertask

import android.view.View
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.base.EvaActivity
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.newusertask.vm.NewUserTaskVm
import com.torbedor.incentive.redpackage.view.ticker.TickerView
import com.torbedor.incentive.redpackage.IncentiveStandIns
import com.torbedor.utils.TestActivities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewUserTaskViewTest {
    /**
     * Order 0 makes the server the outermost rule, started before the other two rules and stopped
     * after them.
     */
    @get:Rule(order = 0)
    val server = TestServer()

    @get:Rule(order = 1)
    val standIns = IncentiveStandIns()

    @get:Rule(order = 2)
    val activities = TestActivities()

    private lateinit var view: NewUserTaskView

    /** The gift view as MainActivity shows it, with the server's new-user task. */
    @Before
    fun showTheGift() {
        val vm = NewUserTaskVm()
        var loaded = false
        // getData answers through callbacks; only success sets loaded, so a failure does not end
        // the wait.
        vm.getData(success = { loaded = true }, failed = {})
        idleUntil { loaded }
        val activity = activities.start(EvaActivity::class.java)
        // setTotalMoney returns the view, so it chains on the constructor, which takes the started
        // activity and its mViewTrack.
        view = NewUserTaskView(activity, activity.mViewTrack).setTotalMoney(vm.newUserTaskInfo)
        view.show()
        assertTrue(view.isShowing())
    }

    @Test
    fun theGiftShowsTheTasksMoneyAndItsButtonOpensTheWelfareTabWithTheRedPacket() {
        assertEquals("0.3", view.findViewById<TickerView>(R.id.red_package_amount_tv).text)
        view.findViewById<View>(R.id.iv_button).performClick()
        // The activity is started through the application context, so the application's shadow
        // records the intent.
        val intent = shadowOf(view.context.applicationContext as android.app.Application).nextStartedActivity
        assertEquals("com.torbedor.app.shortvideo.main.MainActivity", intent.component?.className)
        // The click must put navPosition 2 and redOpen true into the intent and then close the
        // view.
        assertEquals(2, intent.getIntExtra("navPosition", -1))
        assertTrue(intent.getBooleanExtra("redOpen", false))
        assertFalse(view.isShowing())
    }

    @Test
    fun withoutAGiftPopWindowTheTickerShowsNoAmount() {
        val other = NewUserTaskView(view.context, (view.context as EvaActivity).mViewTrack)
            .setTotalMoney(NewUserTaskBean(false, "1", "2", 0, null))
        assertEquals("", other.findViewById<TickerView>(R.id.red_package_amount_tv).text)
    }

    @Test
    fun theFirstCloseShowsTheRetentionOfferOnceAndOnlyItsOwnCloseDismisses() {
        // The first close does not dismiss the view. It shows fl_retention_group with its amount
        // and text, and it stores hasShowDetain as the string "true" in the h5 config store.
        view.findViewById<View>(R.id.red_package_close_iv).performClick()
        assertTrue(view.isShowing())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.fl_retention_group).visibility)
        assertEquals("0.5", view.findViewById<TextView>(R.id.tv_retention_amount).text.toString())
        assertEquals("Withdraw it today", view.findViewById<TextView>(R.id.tv_retention_amount_before).text.toString())
        assertEquals("true", MMKV.mmkvWithID("mmkv_config_name_h5", 0).decodeString("hasShowDetain", "false"))

        // Only the offer's own tv_close_dialog ends the view.
        view.findViewById<View>(R.id.tv_close_dialog).performClick()
        assertFalse(view.isShowing())
    }
}
