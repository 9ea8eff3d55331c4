/*
 * Keeps a summary of a staged reward task. Setting cashData or calling setDuration reruns
 * updateTask, which checks each sub-task against the current duration and rewrites the public
 * summary fields together. getCurTaskTime then gives the time left in the chosen stage.
 */
package com.torbedor.incentive.redpackage.cash

import com.torbedor.incentive.redpackage.floatView.coinTask.bean.OriginCoinTaskBean
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.SubTaskList

object CashTaskManager {

    const val TAG = "CashTaskManager"

    /**
     * 最新的数据
     */
    var cashData: OriginCoinTaskBean? = null
        set(value) {
            field = value
            updateTask(value)
        }

    fun setDuration(duration: Long) {
        this.currentDuration = duration
        updateTask(cashData)
    }

    /**
     * 上一次的
     */
    var preSubTaskList : SubTaskList? = null

    /**
     * 当前的阶段
     */
    var subTaskList:SubTaskList? = null
    private var currentDuration: Long = 0L
    private var currentTaskId: Int = 0

    /**
     * 下次领取红包的时间
     */
    var nextRewardTime: Int = 0

    /**
     * sd task 总的待领取的红包数量
     */
    var unRewardCount: Int = 0

    /**
     * 当前任务是否已经全部领取
     */
    var allTaskIsRewarded: Boolean = false

    /**
     * 金币数
     */
    var rewardMax: Int = 0

    private fun updateTask(cashTaskBean: OriginCoinTaskBean?) {
        val list = cashTaskBean?.sub_task_list ?: return
        // A null or empty list returns before the reset below, so all summary fields keep their
        // old values.
        if (list.isEmpty()) {
            return
        }
        // Holds the stage chosen by the previous run, even when the new run picks the same one.
        preSubTaskList = subTaskList
        subTaskList = null
        nextRewardTime = 0
        unRewardCount = 0
        rewardMax = 0
        allTaskIsRewarded = true
        cashTaskBean?.sub_task_list?.forEach {
            // Example: limits 30, 60 and 90, all un_finished, at duration 45. The first counts as
            // passed, the second becomes subTaskList with nextRewardTime 60, and the third is
            // ignored.
            if (it.status == "finished" || currentDuration > it.duration_limit) {

                if (it.reward_status == "un_reward") {
                    unRewardCount++
                }
            } else {
                if (it.status == "un_finished") {
                    if (subTaskList == null) {
                        subTaskList = it
                    }
                    if (nextRewardTime == 0) {
                        nextRewardTime = it.duration_limit
                    }
                }
            }
            // Stays true only while every sub-task so far is rewarded.
            allTaskIsRewarded = allTaskIsRewarded && it.reward_status == "rewarded"
            // Summed over all sub-tasks, passed or not.
            rewardMax += it.reward_amount
        }
    }

    // remaining seconds of the current stage, 0 when there is no current stage
    fun getCurTaskTime(durationTime:Long): Int? {
        if (subTaskList == null) {
            return 0
        }
        // Example: limit 60 and durationTime 45000 give 15. The result goes negative once the
        // duration is past the limit.
        return subTaskList?.duration_limit?.minus(durationTime / 1000)?.toInt()
    }
}
