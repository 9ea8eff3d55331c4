package com.torbedor.base.utils

import android.os.Process
import com.weaver.ThreadPools
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import m8.NamedThread

object MaxPriorityThreadUtils {
    private fun createHighPriorityThread(ri: Runnable): Thread {
        // 优先级需在新线程内设置，否则改的是调用方线程
        val th = NamedThread({
            // Linux nice value: lower means higher priority, and 0 is default. The priority is set
            // inside the new thread so it affects that thread.
            Process.setThreadPriority(-3)
            ri.run()
        }, "CustomPool-${System.currentTimeMillis()}")
        return th
    }

    private fun createMaxPriorityThread(ri: Runnable): Thread {
        val th = NamedThread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            ri.run()
        }, "CustomPool-${System.currentTimeMillis()}")
        return th
    }

    /**
     * Null until init() runs.
     */
    var customDispatcher: ExecutorCoroutineDispatcher? = null
    var initCustomDispatcher: ExecutorCoroutineDispatcher? = null

    /**
     * Two threads at nice -3 and three at URGENT_AUDIO priority, each exposed as a coroutine
     * dispatcher.
     */
    fun init() {
        // 高优先级
        val customPool = ThreadPools.newFixedThreadPool(2) {
            createHighPriorityThread(it)
        }
        customDispatcher = customPool.asCoroutineDispatcher()
        // 最高优先级
        val initCustomPool = ThreadPools.newFixedThreadPool(3) {
            createMaxPriorityThread(it)
        }
        initCustomDispatcher = initCustomPool.asCoroutineDispatcher()
    }
}
