/*
 * Checks that after init both dispatchers exist and run coroutines on threads whose names start
 * with "CustomPool-".
 */
package com.torbedor.base.utils

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaxPriorityThreadUtilsTest {
    @Test
    fun dispatchersRunOnTheirOwnPools() {
        MaxPriorityThreadUtils.init()
        val names = runBlocking {
            listOf(MaxPriorityThreadUtils.customDispatcher!!, MaxPriorityThreadUtils.initCustomDispatcher!!).map {
                // withContext moves each block onto its dispatcher, so the name read is that of a
                // pool thread, not the test thread.
                withContext(it) { Thread.currentThread().name }
            }
        }
        // The list of names is the failure message, so a wrong thread name shows up in the output.
        assertTrue(names.toString(), names.all { it.startsWith("CustomPool-") })
    }
}
