package com.torbedor.threadpool.task

/**
 * A database task for ThreadPoolTaskHandler.addTask: run() calls block.
 */
class ReaderDBTask(private val block: () -> Unit) : Runnable {
    override fun run() = block()
}
