/*
 * Models a small red-packet task parsed by Gson, together with its sub-task list, and derives
 * display values from the sub-tasks. The amount helper reads only the sub-task passed to it. The
 * two unclaimed checks scan subTaskList in order and treat a null list as having nothing to claim.
 */
package com.torbedor.incentive.redpackage.smallamount

import com.google.gson.annotations.SerializedName

/**
 * 小额红包任务
 */
data class SmallAmountTask(
    @SerializedName("id")
    val id: String = "",
    
    @SerializedName("act_id")
    val actId: String = "",
    
    val type: String = "",
    
    @SerializedName("sub_type")
    val subType: String = "",
    
    val title: String = "",
    
    @SerializedName("sub_title")
    val subTitle: String = "",
    
    val status: String = "",
    
    @SerializedName("reward_status")
    val rewardStatus: String = "",
    
    @SerializedName("interval_time")
    val intervalTime: Int = 0,
    
    @SerializedName("sub_task_list")
    val subTaskList: List<SubTask>? = null
) {
    /**
     * 获取子任务的奖励金额并转换为元（保留两位小数）
     */
    fun getAmountYuan(subTask: SubTask): String {
        // A positive rewardAmount wins. Zero or less falls back to the first "cash" gift, and to 0
        // when there is no gift info or no cash entry.
        val amount = if (subTask.rewardAmount > 0) {
            subTask.rewardAmount
        } else {
            // 从 gift_info 中获取 cash 类型的 amount
            subTask.giftInfo?.find { it.type == "cash" }?.amount ?: 0
        }
        // The amount is in hundredths of a yuan, so 150 becomes 150 / 100.0 = 1.5, which formats
        // as "1.50".
        return String.format("%.2f", amount / 100.0)
    }
    
    /**
     * 获取第一个未领奖的子任务
     */
    fun getFirstUnrewardedSubTask(): SubTask? {
        // Returns null both when the list is null and when no sub-task is "un_reward".
        return subTaskList?.firstOrNull { it.rewardStatus == "un_reward" }
    }
    
    /**
     * 检查是否有未领奖的子任务
     */
    fun hasUnrewardedSubTask(): Boolean {
        return subTaskList?.any { it.rewardStatus == "un_reward" } ?: false
    }
}
