package com.torbedor.incentive.redpackage.floatView.coinTask.bean

/**
 * The coin circles of the video task: each circle's coins and the watch seconds of the day at
 * which it is done.
 */
data class AllVideoTaskData(
    val perCircleLottieCoinNum: List<Int>? = null,
    val perCircleDuration: List<Int>? = null
)
