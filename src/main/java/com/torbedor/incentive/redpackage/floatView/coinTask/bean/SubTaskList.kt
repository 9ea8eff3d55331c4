/*
 * Holds one sub-task's data: text fields default to empty strings, counts and limits to zero, and
 * gift_info and tv_series to null when absent.
 */
package com.torbedor.incentive.redpackage.floatView.coinTask.bean

data class SubTaskList(
    val id: String = "",
    val title: String = "",
    val sub_title: String = "",
    val status: String = "",
    val reward_status: String = "",
    val ssp_act_id: String = "",
    val gift_info: ArrayList<GiftInfo>? = null,
    val duration_limit: Int = 0,
    val duration: Int = 0,
    val tv_series: TvSeries? = null,
    val slide_video_limit: Int = 0,
    val reward_amount: Int = 0,
    val view_video_limit: Int = 0
)
