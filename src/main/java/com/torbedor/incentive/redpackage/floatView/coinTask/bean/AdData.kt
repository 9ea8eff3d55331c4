package com.torbedor.incentive.redpackage.floatView.coinTask.bean

/**
 * A reward ad task: its ad position, ids, how often it may reward a day and has, the button text
 * and the video-again settings.
 */
data class AdData(
    val adPostion: String? = null,
    val actionId: String? = null,
    val taskId: String? = null,
    val subTaskId: String? = null,
    val rewardLimitCount: Int = 0,
    val rewardedCount: Int = 0,
    val subTitle: String? = null,
    val additional: Additional? = null
) {
    /** How many video-again offers may follow each other, and the seconds before one opens by itself. */
    data class Additional(val consecutive_times: Int = 0, val countdown: Int = 0)
}
