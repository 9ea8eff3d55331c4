/*
 * Checks that toRmb rounds to two decimals, drops trailing zeros and throws NumberFormatException
 * on text that is not a number. Also checks that Bundle.map turns a bundle into a plain map of its
 * keys and values.
 */
package com.torbedor.base.utils

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KotlinExtTest {
    @Test
    fun formatsMoney() {
        // 12.345 rounds up to 12.35, 10.50 loses its trailing zero, and 10.00 loses its decimals
        // altogether.
        assertEquals("12.35", "12.345".toRmb())
        assertEquals("10.5", "10.50".toRmb())
        assertEquals("10", "10.00".toRmb())
        assertEquals(NumberFormatException::class.java, runCatching { "abc".toRmb() }.exceptionOrNull()!!.javaClass)
    }

    @Test
    fun bundleAsMap() {
        val bundle = Bundle().apply { putString("id", "7"); putInt("pos", 2) }
        assertEquals(mapOf("id" to "7", "pos" to 2), bundle.map)
    }
}
