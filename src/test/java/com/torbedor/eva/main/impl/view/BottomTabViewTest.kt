/*
 * Sets a BottomTabView as the content of a started activity and checks its welfare badge, its
 * guide bubble and its timed welfare bubble. A tab click listener records the index of every tab
 * clicked. Bubbles are found as the latest PopupWindow the application showed, and time passes
 * only through idleFor, which moves the paused main looper forward.
 */
package com.torbedor.eva.main.impl.view

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torbedor.eva.main.impl.R
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.WelfareTab
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.TestActivities
import com.torbedor.utils.initTestApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BottomTabViewTest {
    @get:Rule
    val activities = TestActivities()

    private lateinit var bar: BottomTabView
    private val clicks = mutableListOf<Int>()
    /**
     * Looked up on each use, so it reflects the bar's current view.
     */
    private val guideText get() = bar.findViewById<TextView>(R.id.welfare_guide_text)

    @Before
    fun setUp() {
        initTestApp()
        val activity = activities.start(AppCompatActivity::class.java)
        bar = BottomTabView(activity)
        activity.setContentView(bar)
        bar.setTabClickListener(object : BottomTabView.TabClickListener {
            override fun onIndex0Click() { clicks += 0 }
            override fun onIndex1Click() { clicks += 1 }
            override fun onIndex2Click() { clicks += 2 }
            override fun onIndex3Click() { clicks += 3 }
            override fun onIndex4Click() { clicks += 4 }
        })
    }

    private fun latestBubble() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aVisitorSeesTheBadgeUntilTappingTheWelfareTabUsesUpTheDaysCount() {
        // show_bubble 1 turns the badge on, and bubble_time 1 is the count that one welfare tap
        // uses up.
        val tab = WelfareTab(show_bubble = 1, bubble_time = 1)
        bar.showWelfareGuide(tab)
        assertEquals(View.VISIBLE, guideText.visibility)
        assertEquals("领红包", guideText.text.toString())

        // Tapping the welfare tab reports index 2 and hides the badge.
        bar.findViewById<View>(R.id.tab_welfare_container).performClick()
        assertEquals(listOf(2), clicks)
        assertEquals(View.GONE, guideText.visibility)
        bar.setTabIndex(0)
        // The count is spent, so showing the same tab again after moving away keeps the badge
        // gone.
        bar.showWelfareGuide(tab)
        assertEquals(View.GONE, guideText.visibility)
    }

    @Test
    fun theGuideBubbleShowsOnceADayNotOnTheWelfareTabAndOpensIt() {
        val tab = WelfareTab(show_guide = 1, guide_time = 1, un_login_guide_title = "Sign in to collect cash")
        // On the welfare tab itself, no guide bubble appears.
        bar.setTabIndex(2)
        bar.showWelfareGuide(tab)
        idleFor(100)
        assertEquals(null, latestBubble())

        bar.setTabIndex(0)
        // Back on tab 0, a WelfareTab with guide_time 2 brings up the bubble, titled from
        // un_login_guide_title.
        val other = WelfareTab(show_guide = 1, guide_time = 2, un_login_guide_title = "Sign in to collect cash")
        bar.showWelfareGuide(other)
        idleFor(100)
        val bubble = latestBubble()
        assertTrue(bubble.isShowing)
        assertEquals("Sign in to collect cash", bubble.contentView.findViewById<TextView>(R.id.tv_guide).text.toString())
        // Tapping the bubble opens the welfare tab, index 2, and closes the bubble.
        bubble.contentView.performClick()
        assertEquals(listOf(2), clicks)
        assertFalse(bubble.isShowing)
    }

    @Test
    fun theBubbleGoesAfterFiveSecondsAndClosingItLeavesOtherWorkOnTheHandler() {
        bar.showWelfareBubble("Your cash is waiting")
        idleFor(100)
        val bubble = latestBubble()
        assertTrue(bubble.isShowing)
        // Five seconds after it shows, the bubble closes on its own.
        idleFor(5000)
        assertFalse(bubble.isShowing)

        var ran = false
        // A callback posted through HandlerUtil has to survive dismissBubble, and after 1000 ms it
        // has run.
        HandlerUtil.postDelay(1000) { ran = true }
        bar.dismissBubble()
        idleFor(1000)
        assertTrue(ran)
    }
}
