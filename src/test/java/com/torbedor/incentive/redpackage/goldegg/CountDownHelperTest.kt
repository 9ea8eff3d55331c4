/*
 * Checks CountDownHelper's single shared pop slot, published under CURR_POS on the LiveDataBus.
 * Adding NEW_USER_DIALOG after VIDEO_UNLOCK leaves VIDEO_UNLOCK in place; that pop then cannot
 * show while VIDEO_AGAIN can. removeCurPos sets the slot to -1, after which VIDEO_INSERT can show.
 */
package com.torbedor.incentive.redpackage.goldegg

import com.torbedor.incentive.redpackage.goldegg.videoAgain.CountDownHelper
import com.torbedor.utils.livedatabus.LiveDataBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountDownHelperTest {

    @Test
    fun onlyAHigherPopRaisesThePriorityAndRemovingClearsIt() {
        // The slot is shared state, so it is cleared first.
        CountDownHelper.removeCurPos()
        CountDownHelper.addCountPos(CountDownHelper.VIDEO_UNLOCK)
        CountDownHelper.addCountPos(CountDownHelper.NEW_USER_DIALOG)
        assertEquals(CountDownHelper.VIDEO_UNLOCK, LiveDataBus.get().with(CountDownHelper.CURR_POS).value)
        assertFalse(CountDownHelper.canShow(CountDownHelper.VIDEO_UNLOCK))
        assertTrue(CountDownHelper.canShow(CountDownHelper.VIDEO_AGAIN))

        CountDownHelper.removeCurPos()
        assertEquals(-1, LiveDataBus.get().with(CountDownHelper.CURR_POS).value)
        assertTrue(CountDownHelper.canShow(CountDownHelper.VIDEO_INSERT))
    }
}
