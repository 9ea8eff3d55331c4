package com.torbedor.threadpool

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs tasks on a shared pool of background threads, several at a time, in no fixed order.
 */
object ThreadPoolTaskHandler {
    private val count = AtomicInteger()

    private val pool: ExecutorService =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceIn(2, 4)) { r ->
            Thread(r, "ThreadPoolTask-${count.incrementAndGet()}").apply { isDaemon = true }
        }

    fun addTask(task: Runnable) {
        pool.execute(task)
    }
}
