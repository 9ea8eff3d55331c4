/*
 * Tests how FloatManagerProxy picks which of an activity's two floats to show. The coin and gold
 * floats are both PlainFloat, a BaseFloatView with an empty child and no saved place, so only the
 * proxy's choice and the visibility it sets are tested. The choice follows the gold task data in
 * MMKV: with no rounds left the coin float shows, and with rounds left the gold one shows.
 * forceHide on the gold float hands the place back to the coin float.
 */
package com.torbedor.incentive.redpackage.floatView

import android.content.Context
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.tencent.mmkv.MMKV
import com.torbedor.incentive.redpackage.floatView.FloatManagerProxy.COIN_FLOAT_VIEW
import com.torbedor.incentive.redpackage.floatView.FloatManagerProxy.GOLD_FLOAT_VIEW
import com.torbedor.incentive.redpackage.floatView.floatManager.FloatManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FloatManagerProxyTest {

    class PlainFloat(context: Context) : BaseFloatView(context) {
        override fun getChildView() = View(context)
        override fun getFloatViewPosition(mode: Int) = Rect()
        override fun saveFloatViewPosition(position: Rect) {}
        override fun getFloatName() = "plain"
    }

    @Test
    fun showPicksTheGoldFloatWhileGoldRoundsRemainElseTheCoinFloat() {
        // The proxy reads the gold task data from MMKV, which must be initialized first.
        MMKV.initialize(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        val layer = FrameLayout(activity).also { activity.setContentView(it) }
        val coin = PlainFloat(activity)
        val gold = PlainFloat(activity)
        FloatManagerProxy.addFloatManager(activity, COIN_FLOAT_VIEW, FloatManager().with(activity, coin, layer))
        FloatManagerProxy.addFloatManager(activity, GOLD_FLOAT_VIEW, FloatManager().with(activity, gold, layer))

        // With no gold task data written yet, no gold rounds remain and the coin float is chosen.
        FloatManagerProxy.show(activity, ORIENTATION_PORTRAIT)
        assertSame(coin, FloatManagerProxy.getFloatView(activity))
        assertEquals(View.VISIBLE, coin.visibility)
        assertEquals(View.GONE, gold.visibility)

        // Gold task data with goldFloatRemainder 2 in the video_task store makes the next show
        // pick the gold float and hide the coin one.
        MMKV.mmkvWithID("video_task").encode("gold_task_data", """{"goldFloatRemainder":2}""")
        FloatManagerProxy.show(activity, ORIENTATION_PORTRAIT)
        assertSame(gold, FloatManagerProxy.getFloatView(activity))
        assertEquals(View.VISIBLE, gold.visibility)
        assertEquals(View.GONE, coin.visibility)

        // With the gold float forced away, the coin float takes its place.
        FloatManagerProxy.forceHide(activity, GOLD_FLOAT_VIEW, ORIENTATION_PORTRAIT)
        assertSame(coin, FloatManagerProxy.getFloatView(activity))
        assertEquals(View.VISIBLE, coin.visibility)
        assertEquals(View.GONE, gold.visibility)
        controller.pause().stop().destroy()
        // a destroyed page's floats are let go
        assertNull(FloatManagerProxy.getFloatView(activity))
    }
}
