/*
 * Checks that Net.connect appends the path to the host unchanged, and that NetMock.tryDo yields
 * that same URL in this test build.
 */
package com.torbedor.base.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class NetMockTest {
    @Test
    fun releaseBuildsKeepTheRealHost() {
        assertEquals("https://api.host/video/list", Net.connect("https://api.host", "/video/list"))
        assertEquals(Net.connect("https://api.host", "/video/list"), NetMock.tryDo("https://api.host", "/video/list"))
    }
}
