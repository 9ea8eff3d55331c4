/*
 * Checks how ActivityBase reports stop and pause state through a stop, restart and resume. It also
 * checks that an activity implementing AppLifecycleManager.Callback hears the app going to
 * background and to foreground without registering itself, and stops hearing once it is destroyed.
 */
package com.torbedor.base

import com.torbedor.utils.AppLifecycleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityBaseTest {

    /** Implements the callback without registering it, as MainActivity does. */
    class WatchingActivity : ActivityBase(), AppLifecycleManager.Callback {
        /**
         * Callback names, in the order they arrive.
         */
        val calls = mutableListOf<String>()
        override fun onForeground() { calls += "foreground" }
        override fun onBackground() { calls += "background" }
    }

    @Test
    fun aCallbackActivityHearsBackgroundAndForegroundUntilItIsDestroyed() {
        // The manager is set up on the application before any activity is built, so it sees this
        // activity's whole lifecycle.
        AppLifecycleManager.init(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(WatchingActivity::class.java).setup()
        val activity = controller.get()

        // Stopping the only activity sends the app to the background, heard as "background".
        controller.pause().stop()
        assertTrue(activity.statusStop)
        assertTrue(activity.isActivityPause())
        // Still set in onStart, where MainActivity reads it; cleared once resumed.
        controller.restart()
        assertTrue(activity.statusStop)
        // By the time the activity has resumed, "foreground" has been heard and both flags are
        // clear.
        controller.resume()
        assertFalse(activity.statusStop)
        assertFalse(activity.isActivityPause())
        assertEquals(listOf("background", "foreground"), activity.calls)

        // This stop adds the last "background"; after the destroy, the second activity's own cycle
        // adds nothing to this list.
        controller.pause().stop().destroy()
        // Unregistered: another activity coming to the foreground and going back is not heard.
        Robolectric.buildActivity(WatchingActivity::class.java).setup().pause().stop().destroy()
        assertEquals(listOf("background", "foreground", "background"), activity.calls)
    }
}
