/*
 * Shows HalfLoginManager on a second activity while its dialog is still up on the first. It then
 * checks that the manager still reports showing and that dismiss closes the latest dialog.
 */
package com.torbedor.eva.main.impl.halflogin

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.torbedor.utils.TestActivities
import com.torbedor.utils.initTestApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HalfLoginManagerTest {
    @get:Rule
    val activities = TestActivities()

    @Test
    fun theDialogThatReplacesOneOnAnotherPageIsStillShownAndClosed() {
        initTestApp()
        // Two activities are started and the dialog is shown on each in turn, with no looper pass
        // in between.
        HalfLoginManager.show(activities.start(AppCompatActivity::class.java))
        HalfLoginManager.show(activities.start(AppCompatActivity::class.java))
        // the first dialog's dismissal is delivered now, after the second is shown
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(HalfLoginManager.isShowing())

        HalfLoginManager.dismiss()
        // dismiss closes the dialog created last, which is the one on the second page.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
