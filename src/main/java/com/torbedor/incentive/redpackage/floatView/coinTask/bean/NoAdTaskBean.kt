package com.torbedor.incentive.redpackage.floatView.coinTask.bean

/**
 * The ad-free task: ads to watch in all and so far, the ad-free minutes it gives, and its ids.
 */
data class NoAdTaskBean(
    val totalCount: Int = 0,
    val customCount: Int = 0,
    val amount: Int = 0,
    val actionId: String? = null,
    val taskId: String? = null,
    val subTaskId: String? = null
)
