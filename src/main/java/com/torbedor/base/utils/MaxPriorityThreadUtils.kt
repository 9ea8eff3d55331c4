/*
 * Provides two coroutine dispatchers backed by fixed thread pools. Each thread raises its own
 * Android priority before running its work: two threads get a moderate boost for customDispatcher,
 * and three run at THREAD_PRIORITY_URGENT_AUDIO for initCustomDispatcher. Both dispatchers stay
 * null until init runs, so callers must call init first.
 */
package com.torbedor.base.utils

import android.os.Process
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object MaxPriorityThreadUtils {
    private fun createHighPriorityThread(ri: Runnable): Thread {
        // 优先级需在新线程内设置，否则改的是调用方线程
        return Thread({
            // Android priorities are niceness values, so a negative number raises the priority.
            Process.setThreadPriority(-3)
            ri.run()
        }, "CustomPool-${System.currentTimeMillis()}")
    }

    private fun createMaxPriorityThread(ri: Runnable): Thread {
        return Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            ri.run()
        }, "CustomPool-${System.currentTimeMillis()}")
    }

    var customDispatcher: ExecutorCoroutineDispatcher? = null
    var initCustomDispatcher: ExecutorCoroutineDispatcher? = null

    fun init() {
        // 高优先级
        val customPool = Executors.newFixedThreadPool(2) {
            createHighPriorityThread(it)
        }
        customDispatcher = customPool.asCoroutineDispatcher()
        // 最高优先级
        val initCustomPool = Executors.newFixedThreadPool(3) {
            createMaxPriorityThread(it)
        }
        initCustomDispatcher = initCustomPool.asCoroutineDispatcher()
    }
}
