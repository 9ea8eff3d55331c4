/*
 * Checks that jumpToMarket, under the channel this build uses, starts an ACTION_VIEW intent for a
 * web store page for the app's package, with the new-task flag set.
 */
package com.torbedor.base.utils

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarketUtilsTest {
    @Test
    fun channelWithoutAStoreOpensTheWebStorePage() {
        val app = RuntimeEnvironment.getApplication()
        MarketUtils.jumpToMarket(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://a.app.qq.com/o/simple.jsp?pkgname=com.torbedor.app.shortvideo", intent.dataString)
        // Starting from the application rather than an activity needs FLAG_ACTIVITY_NEW_TASK; the
        // mask checks that bit whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
