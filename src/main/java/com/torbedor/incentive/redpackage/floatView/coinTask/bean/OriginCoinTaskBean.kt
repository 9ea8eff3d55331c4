package com.torbedor.incentive.redpackage.floatView.coinTask.bean

/**
 * A welfare task as the server sends it: its title and its stages.
 */
data class OriginCoinTaskBean(
    val title: String? = null,
    val sub_task_list: List<SubTaskList>? = null
)
