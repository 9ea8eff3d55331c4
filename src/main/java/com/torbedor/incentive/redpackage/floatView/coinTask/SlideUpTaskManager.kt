package com.torbedor.incentive.redpackage.floatView.coinTask

import com.torbedor.incentive.redpackage.floatView.coinTask.bean.SubTaskList

/**
 * The slide-up task (watch the next videos one by one): its stage in progress, if any.
 */
object SlideUpTaskManager {
    private var currentTask: SubTaskList? = null

    /** The slide-up stage in progress, or null when there is none. */
    fun getCurrentTask(): SubTaskList? = currentTask

    /** Seconds each video must play to count for the stage in progress; 0 without one. */
    val timeLimit: Int
        get() = currentTask?.view_video_limit ?: 0

    /** The floats show the stage count tag while a slide-up stage is in progress. */
    fun isShowTag(): Boolean = currentTask != null
}
