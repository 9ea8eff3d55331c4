package com.torbedor.threadpool.queue

import java.util.concurrent.Executors

/**
 * A serial queue: tasks added here run one at a time, in the order added, on one background
 * thread named after the queue.
 */
class TaskQueue(val name: String) {
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "TaskQueue-$name").apply { isDaemon = true }
    }

    fun add(task: Runnable) {
        executor.execute(task)
    }
}
