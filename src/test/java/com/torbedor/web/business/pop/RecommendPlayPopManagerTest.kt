/*
 * Checks that RecommendPlayPopManager shows no dialog without a strategy, and at most pop_times
 * dialogs with one, with an EvaActivity started first.
 */
package com.torbedor.web.business.pop

import android.app.AlertDialog
import com.torbedor.base.EvaActivity
import com.torbedor.utils.TestActivities
import com.torbedor.utils.initTestApp
import com.torbedor.web.business.bean.Strategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.Rule
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RecommendPlayPopManagerTest {
    @get:Rule
    val activities = TestActivities()

    @Test
    fun theStrategysDramaIsOfferedAtMostItsPopTimesADay() {
        initTestApp()
        activities.start(EvaActivity::class.java)

        // A null strategy must leave tryShowPop() with nothing to show.
        RecommendPlayPopManager.setStrategy(null)
        RecommendPlayPopManager.tryShowPop()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        RecommendPlayPopManager.setStrategy(Strategy().apply { pop_times = 2; play_id = "1004" })
        // There are three tries against pop_times 2, so the third adds no AlertDialog and exactly
        // two are counted below.
        repeat(3) { RecommendPlayPopManager.tryShowPop() }
        assertEquals(2, ShadowAlertDialog.getShownDialogs().count { it is AlertDialog })
    }
}
