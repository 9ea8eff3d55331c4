package com.torbedor.incentive.redpackage.floatView.coinTask

import com.torbedor.incentive.redpackage.floatView.coinTask.bean.SubTaskList

/**
 * The slide-up tasks (watch the next videos one by one): their stages, the one in progress and
 * how many videos of it are counted.
 */
object SlideUpTaskManager {
    private var tasks: List<SubTaskList> = emptyList()
    private var index = 0
    private var counted = 0

    /** The slide-up stage in progress, or null when there is none. */
    fun getCurrentTask(): SubTaskList? = tasks.getOrNull(index)

    val currentTask: SubTaskList? @JvmName("currentTask") get() = getCurrentTask()

    /** Seconds each video must play to count for the stage in progress; 0 without one. */
    val timeLimit: Int
        get() = getCurrentTask()?.view_video_limit ?: 0

    /** True when there were stages and every one is done. */
    val isAllTaskFinish: Boolean
        get() = tasks.isNotEmpty() && index >= tasks.size

    /** The floats show the stage count tag while a slide-up stage is in progress. */
    fun isShowTag(): Boolean = getCurrentTask() != null

    /** The server's stages, the done ones dropped; counting starts again. */
    fun setTasks(list: List<SubTaskList>?) {
        tasks = list.orEmpty().filter { it.status != "finished" }
        index = 0
        counted = 0
    }

    /** Videos of the stage in progress still to watch. */
    fun leftCount(): Int = ((getCurrentTask()?.slide_video_limit ?: 0) - counted).coerceAtLeast(0)

    /**
     * Counts one watched video for the stage in progress. When that completes the stage, the
     * listener hears onSubTaskFinish, then onAddLimitEnd(true, whether it was the last stage, its
     * coins) and the next stage begins; otherwise onAddLimitEnd(false, false, 0).
     */
    fun addCurrentTaskLimit(listener: OnAddLimitListener) {
        val task = getCurrentTask() ?: return
        counted++
        if (counted < task.slide_video_limit) {
            listener.onAddLimitEnd(false, false, 0)
            return
        }
        listener.onSubTaskFinish()
        index++
        counted = 0
        listener.onAddLimitEnd(true, index >= tasks.size, task.reward_amount)
    }

    interface OnAddLimitListener {
        fun onAddLimitEnd(isNeedAward: Boolean, isLastTask: Boolean, coinNumber: Int)

        fun onSubTaskFinish()
    }
}
