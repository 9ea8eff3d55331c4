/*
 * Tests the read-phone-state tip that PermissionHead puts on a page. The tip appears only after a
 * delay and shows the given text inside a container that is added straight to the content view. It
 * goes away either on removeView or once it hides by itself.
 */
package com.torbedor.base.permission

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torbedor.eva.base.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionHeadTest {

    @Test
    fun theTipShowsOnThePageWithTheRequestsTextAndRemoveViewTakesItAway() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)

        PermissionHead.showReadPhoneStateTip(activity, "读取设备信息，用于保障账号安全")
        // Right after the call the tip is not on the page yet; it is added only after a delay.
        assertNull(activity.findViewById<TextView>(R.id.permission_tip))

        // 300 ms of virtual time is enough for the tip to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val tip = activity.findViewById<TextView>(R.id.permission_tip)
        assertEquals("读取设备信息，用于保障账号安全", tip.text.toString())
        // The text view sits in a tip container, and that container is a direct child of the
        // activity's content view.
        assertSame(content, (tip.parent as View).parent)
        assertEquals(View.VISIBLE, (tip.parent as View).visibility)

        // removeView takes no activity, so PermissionHead keeps hold of the view it added.
        PermissionHead.removeView()
        assertNull(activity.findViewById<TextView>(R.id.permission_tip))
    }

    @Test
    fun theTipLeavesThePageWhenItHides() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PermissionHead.showReadPhoneStateTip(activity, "tip")
        // After 5000 ms the tip has shown and hidden again, and hiding takes it off the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertNull(activity.findViewById<TextView>(R.id.permission_tip))
    }
}
