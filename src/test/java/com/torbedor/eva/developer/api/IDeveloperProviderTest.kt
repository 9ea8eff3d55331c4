/*
 * Checks the fallback answers of IDeveloperProvider.developerProvider() in unit tests. SSL pinning
 * is enabled, getDg returns its argument, the channel is null and the AB map is empty.
 */
package com.torbedor.eva.developer.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IDeveloperProviderTest {
    @Test
    fun withoutTheDeveloperModuleTheDefaultsAnswer() {
        val provider = IDeveloperProvider.developerProvider()
        assertTrue(provider.isSSLPinningEnable())
        assertEquals(3, provider.getDg(3))
        assertNull(provider.getChannel())
        assertEquals(emptyMap<String, String>(), provider.getABConfig())
    }
}
