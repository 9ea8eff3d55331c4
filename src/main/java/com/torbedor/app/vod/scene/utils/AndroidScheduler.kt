/*
 * Supplies an RxJava scheduler that runs each task on the main thread.
 */
package com.torbedor.app.vod.scene.utils

import android.os.Handler
import android.os.Looper
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

object AndroidScheduler {
    private val main: Scheduler by lazy {
        val handler = Handler(Looper.getMainLooper())
        // Tasks are always posted, so none runs inline, even when scheduled from the main thread.
        Schedulers.from { handler.post(it) }
    }

    /** Runs work on the main thread's looper. */
    fun mainThread(): Scheduler = main
}
