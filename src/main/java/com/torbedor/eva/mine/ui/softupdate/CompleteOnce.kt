/*
 * Wraps a completion callback so only the first invocation, across threads, clears
 * SoftUpdate.isRequesting and runs it.
 */
package com.torbedor.eva.mine.ui.softupdate

import java.util.concurrent.atomic.AtomicBoolean

internal class CompleteOnce(private val alreadyCalled: AtomicBoolean, private val onComplete: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        if (alreadyCalled.compareAndSet(false, true)) {
            SoftUpdate.isRequesting.set(false)
            onComplete?.invoke()
        }
    }
}
