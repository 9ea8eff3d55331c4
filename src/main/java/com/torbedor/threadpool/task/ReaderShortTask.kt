package com.torbedor.threadpool.task

/**
 * A short task for ThreadPoolTaskHandler.addTask: run() calls block.
 */
class ReaderShortTask(private val block: () -> Unit) : Runnable {
    override fun run() = block()
}
