package com.torbedor.incentive.redpackage.smallamount

import com.google.gson.annotations.SerializedName

/**
 * 子任务
 */
data class SubTask(
    val num: Int = 0,
    
    @SerializedName("done_status")
    val doneStatus: String = "",
    
    @SerializedName("reward_status")
    val rewardStatus: String = "",
    
    @SerializedName("reward_amount")
    val rewardAmount: Int = 0,
    
    @SerializedName("gift_info")
    val giftInfo: List<GiftInfo>? = null
)
