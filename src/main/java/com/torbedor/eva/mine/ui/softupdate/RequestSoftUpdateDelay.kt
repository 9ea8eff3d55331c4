/*
 * Starts the update request without waiting for it, then after four seconds posts a completion
 * through HandlerUtil, whether or not the request has finished.
 */
package com.torbedor.eva.mine.ui.softupdate

import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.requestSoftUpdateDelay(url: String, isCheck: Boolean, completeOnce: () -> Unit) {
    // The result is never awaited, so the delay below starts at once.
    async { SoftUpdate.requestSoftUpdateRun(url, isCheck, completeOnce) }
    LOG.I("SoftUpdate", "delay")
    // Completes anyway after the delay; completeOnce ignores any later call
    delay(4000)
    HandlerUtil.postDelay(0L) {
        SoftUpdate.done("delay", completeOnce)
    }
}
