package com.torbedor.incentive.redpackage.floatView.coinTask.bean

/**
 * A welfare task as the server sends it: its ids, type, title and stages.
 */
data class OriginCoinTaskBean(
    val id: String? = null,
    val act_id: String? = null,
    val type: String? = null,
    val title: String? = null,
    val sub_task_list: List<SubTaskList>? = null,
    val welfare_tab: WelfareTab? = null
)
