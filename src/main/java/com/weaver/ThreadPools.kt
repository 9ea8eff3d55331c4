package com.weaver

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

object ThreadPools {
    /** n threads, each made by factory; Kotlin callers can pass the factory as a trailing lambda. */
    @JvmStatic
    fun newFixedThreadPool(n: Int, factory: ThreadFactory): ExecutorService =
        Executors.newFixedThreadPool(n, factory)
}
