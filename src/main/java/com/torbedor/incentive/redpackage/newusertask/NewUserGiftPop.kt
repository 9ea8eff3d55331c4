/*
 * Holds a gift popup's text and amount, plus a second text and amount for an extra reward.
 */
package com.torbedor.incentive.redpackage.newusertask

data class NewUserGiftPop(
    /**
     * 礼包弹窗文案
     */
    var pop_title: String?,
    /**
     * 礼包面额
     */
    var pop_amount: Float,
    /**
     * 额外奖励弹窗文案
     */
    var extra_pop_title: String?,
    /**
     * 额外奖励金额
     */
    var extra_pop_amount: Float
)
