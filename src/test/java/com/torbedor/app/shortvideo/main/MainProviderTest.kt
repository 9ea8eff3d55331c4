/*
 * Checks that the web provider, once the test app is set up, signs a web request. The headers must
 * carry the app id, the RSA-SHA256 algorithm, a positive timestamp, and the sign, version and
 * secret keys.
 */
package com.torbedor.app.shortvideo.main

import com.torbedor.eva.web.api.webProvider
import com.torbedor.utils.initTestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainProviderTest {
    @Test
    fun theWebPagesRequestsAreSignedThroughTheMainProvider() {
        initTestApp()
        // The call gets a path, a one-entry parameter map, a null and a false; only the returned
        // header map is checked, and the sign, version and secret values are checked only for
        // presence.
        val headers = webProvider().getSignHeaders("/api/x", mutableMapOf("a" to "1"), null, false)
        assertEquals("com.torbedor.app.shortvideo", headers["X-AppId"])
        assertEquals("RSA-SHA256", headers["X-SIG-Alg"])
        assertTrue(headers["X-SIG-Timestamp"]!!.toLong() > 0)
        assertTrue(headers.keys.containsAll(listOf("X-SIG-Sign", "X-SIG-Ver", "X-SIG-Sec")))
    }
}
