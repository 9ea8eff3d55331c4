/*
 * Carries the new-user task data passed to NewUserTaskListener.show, with an optional nested
 * NewUserGiftPop for the popup content.
 */
package com.torbedor.incentive.redpackage.newusertask

data class NewUserTaskBean(
    /**
     * 是否已领取
     */
    val is_rewarded: Boolean,
    /**
     * 本月新用户激励总金额
     */
    val month_total_money: String,
    /**
     * 新用户激励总金额
     */
    val new_user_total_money: String,
    /**
     * 今日提现人数
     */
    val today_withdraw_uv: Int,
    /**
     * 新用户弹窗数据
     */
    var new_gift_pop_window: NewUserGiftPop?
)
