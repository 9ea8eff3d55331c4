/*
 * Checks that OnceAction runs its block on the first call only. That call returns the block's
 * result, and later calls give null, even when the block threw.
 */
package com.torbedor.base.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OnceActionTest {
    @Test
    fun runsOnceThenGivesNull() {
        var runs = 0
        val action = OnceAction { ++runs }
        assertEquals(1, action())
        assertNull(action())
        assertEquals(1, runs)
    }

    @Test
    fun throwingActionIsNotRetried() {
        var runs = 0
        // The counter goes up before the throw, so runs shows whether the second call ran the
        // block again.
        val action = OnceAction<Int> { runs++; throw IllegalStateException("boom") }
        runCatching { action() }
        assertNull(action())
        assertEquals(1, runs)
    }
}
