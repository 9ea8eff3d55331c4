package com.torbedor.incentive.redpackage.cash

import android.content.pm.ActivityInfo
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.TestRedPackageProvider
import com.torbedor.utils.initTestApp
import com.torbedor.incentive.redpackage.floatView.floatManager.FloatManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class CashFloatsTest {

    @get:Rule
    val server = TestServer()

    @Before
    fun setUp() {
        initTestApp()
        TestRedPackageProvider.register()
    }

    /**
     * Every started activity, so tearDown can take each through pause, stop and destroy; a test
     * that destroys one itself removes it from this list first.
     */
    private val controllers = ArrayList<ActivityController<FragmentActivity>>()

    @After
    fun tearDown() {
        TestRedPackageProvider.unregister()
        controllers.forEach { it.pause().stop().destroy() }
    }

    /** A resumed portrait activity and the layer the floats go into. */
    private fun start(): Pair<ActivityController<FragmentActivity>, FrameLayout> {
        // setup() creates, starts and resumes the activity.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { controllers += it }
        // A requested portrait orientation makes the floats use their portrait save area; the test
        // near the end covers the case where no orientation is requested.
        controller.get().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val layer = FrameLayout(controller.get())
        controller.get().setContentView(layer)
        return controller to layer
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun cashFloatShowsTheServersCashTaskAndReloadsItOnResume() {
        TestRedPackageProvider.readTimeMs = 45_000
        val (controller, layer) = start()
        val activity = controller.get()
        val view = CashFloatView(activity)
        // with binds the view to the activity and the layer; show then puts it into that layer, as
        // the assertSame checks.
        CashFloatManagerProxy.addFloatManager(activity, FloatManager().with(activity, view, layer))
        CashFloatManagerProxy.show(activity, ORIENTATION_PORTRAIT)
        assertSame(layer, view.parent)

        // Bound to a resumed activity, it loads at once. Stage 1 (30 s) is done and unclaimed,
        // stage 2 ends at 120 s: 75 s to go.
        idleUntil { view.text(R.id.tv_cash_desc) == "75秒" }
        assertEquals("再看剧", view.text(R.id.tv_cash_top))
        assertEquals("微信打款", view.text(R.id.tv_cash_btn))
        assertEquals("1笔", view.text(R.id.tv_cash_tip))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_cash_tip).visibility)

        // With 100 s watched, stage 2's 120 s leave 120 - 100 = 20 s, which shows once the resume
        // reloads the task.
        TestRedPackageProvider.readTimeMs = 100_000
        controller.pause().resume()
        idleUntil { view.text(R.id.tv_cash_desc) == "20秒" }
    }

    @Test
    fun cashNumFloatShowsTheSavedBalanceAndHidesWithoutOne() {
        TestRedPackageProvider.savedCash = "12.5"
        val (controller, layer) = start()
        val activity = controller.get()
        val view = CashNumFloatView(activity)
        CashNumFloatManagerProxy.addFloatManager(activity, FloatManager().with(activity, view, layer))
        CashNumFloatManagerProxy.show(activity, ORIENTATION_PORTRAIT)
        idleUntil { true }
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals("已存12.5元", view.text(R.id.tv_cash_num))

        // With no saved cash, the reload hides the float.
        TestRedPackageProvider.savedCash = null
        controller.pause().resume()
        idleUntil { true }
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun aDraggedCashFloatSnapsRightAndKeepsItsPlace() {
        val (controller, layer) = start()
        val activity = controller.get()
        val view = CashFloatView(activity)
        CashFloatManagerProxy.addFloatManager(activity, FloatManager().with(activity, view, layer))
        CashFloatManagerProxy.show(activity, ORIENTATION_PORTRAIT)
        // Waits for layout, so top is the real starting place.
        idleUntil { view.height > 0 }
        val top = view.top

        // One timestamp for down, move and up; the finger moves 20 px left and 100 px down, from
        // (200, 300) to (180, 400).
        val t = SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 200f, 300f),
                Triple(MotionEvent.ACTION_MOVE, 180f, 400f), Triple(MotionEvent.ACTION_UP, 180f, 400f))) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }

        // Saved at once, at the right edge of its area, 100 px lower; read back on the next show.
        val saved = view.getFloatViewPosition(ORIENTATION_PORTRAIT)
        // Although the finger moved left, the float's left edge snaps to 64 dp inside the save
        // area's right edge, while its top follows the 100 px drop.
        assertEquals(view.saveRect.right - view.dp2px(64f), saved.left)
        assertEquals(top + 100, saved.top)
    }

    @Test
    fun onAPortraitScreenWithNoRequestedOrientationTheSaveAreaIsThePortraitOne() {
        val (controller, _) = start()
        // Orientation is left unrequested after start, so only the portrait-shaped screen decides
        // the save area, whose bottom is 336 + 252 = 588 dp.
        controller.get().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val view = CashFloatView(controller.get())
        assertEquals(view.dp2px(336f + 252f), view.saveRect.bottom)
    }

    @Test
    fun aDestroyedPagesFloatsAreLetGo() {
        val (controller, layer) = start()
        val activity = controller.get()
        CashFloatManagerProxy.addFloatManager(activity, FloatManager().with(activity, CashFloatView(activity), layer))
        CashNumFloatManagerProxy.addFloatManager(activity, FloatManager().with(activity, CashNumFloatView(activity), layer))
        // Taken out of controllers so tearDown does not destroy it a second time.
        controllers -= controller
        controller.pause().stop().destroy()
        // Destroying the page removes its entries from both proxies, so neither returns a float
        // for it.
        assertNull(CashFloatManagerProxy.getFloatView(activity))
        assertNull(CashNumFloatManagerProxy.getFloatView(activity))
    }
}
