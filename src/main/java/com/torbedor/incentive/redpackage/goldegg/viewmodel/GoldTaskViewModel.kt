package com.torbedor.incentive.redpackage.goldegg.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.torbedor.incentive.redpackage.floatView.base.api.redPackageProviderOrNull
import com.torbedor.incentive.redpackage.floatView.coinTask.DrawResult
import com.torbedor.incentive.redpackage.floatView.coinTask.VideoTaskKVStorage
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.AdData
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.GoldTaskData
import com.torbedor.incentive.redpackage.floatView.coinTask.interval.Interval
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.BaseViewModel
import com.torbedor.incentive.redpackage.floatView.coinTask.welfareCall
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * The gold task of one activity: gold eggs, each opened after [GoldTask.duration] seconds of
 * watching and rewarded by the server with its coins.
 */
class GoldTaskViewModel : BaseViewModel() {

    /** The gold task, null before it is known. */
    val goldTaskLiveData = MutableLiveData<GoldTaskData?>()

    /** Seconds of watching left until the egg in progress opens. */
    val taskProcess = MutableLiveData<Int>()

    private var task: GoldTask? = null

    /** Seconds left for the egg in progress; -1 while no egg counts. */
    private var remain = -1
    private var interval: Interval? = null

    /** Fetches the gold task; an egg starts counting when there is one to open. */
    fun resume() {
        viewModelScope.launch {
            val gold = welfareCall(GOLD_TASK_PATH, GoldTask::class.java) ?: return@launch
            task = gold
            VideoTaskKVStorage.saveGoldAdData(AdData(actionId = gold.actionId, taskId = gold.taskId, subTaskId = gold.subTaskId))
            val data = GoldTaskData(gold.goldFloatRemainder, gold.coinTotal, gold.hasTask)
            VideoTaskKVStorage.saveGoldTaskData(data)
            if (!gold.hasTask || gold.goldFloatRemainder <= 0) remain = -1 else if (remain < 0) remain = gold.duration
            goldTaskLiveData.value = data
            taskProcess.value = remain
        }
    }

    /** A video plays: the egg's seconds count down while [owner] is resumed. */
    fun videoStartPlay(owner: LifecycleOwner) {
        if (remain <= 0) return
        interval?.resume() ?: run {
            interval = Interval(-1, 1, TimeUnit.SECONDS).onlyResumed(owner).subscribe { _, s ->
                if (s > 0 && remain > 0) {
                    remain--
                    taskProcess.value = remain
                    if (remain == 0) stopLoop()
                }
            }.also { it.start() }
        }
    }

    fun videoStopPlay() {
        interval?.pause()
    }

    fun stopLoop() {
        interval?.cancel()
        interval = null
    }

    fun onlySyncUIProgress() {
        taskProcess.value = remain
    }

    /** Back to an unknown task (another account). */
    fun reset() {
        stopLoop()
        task = null
        remain = -1
        goldTaskLiveData.value = null
    }

    /** The egg in progress has counted down and waits to be opened. */
    fun isEggReady(): Boolean = task != null && remain == 0

    /**
     * Opens the ready egg at the server; [done] gets its coins, or null when it can't be opened.
     * The next egg, if any, starts counting.
     */
    fun openEgg(done: (Int?) -> Unit) {
        val gold = task?.takeIf { isEggReady() } ?: return done(null)
        viewModelScope.launch {
            val result = welfareCall(GOLD_TASK_DRAW_PATH, DrawResult::class.java, mapOf("task_id" to (gold.taskId ?: "")), post = true)
            if (result != null) {
                VideoTaskKVStorage.saveGoldTaskData(GoldTaskData(result.remainder, gold.coinTotal, result.remainder > 0))
                remain = if (result.remainder > 0) gold.duration else -1
                taskProcess.value = remain
            }
            done(result?.amount)
        }
    }

    /** The server's gold task: eggs left, the seconds an egg takes and the coins it holds. */
    private class GoldTask(
        val hasTask: Boolean = false,
        val goldFloatRemainder: Int = 0,
        val coinTotal: Int = 0,
        val duration: Int = 0,
        val amount: Int = 0,
        val actionId: String? = null,
        val taskId: String? = null,
        val subTaskId: String? = null
    )

    companion object {
        private const val GOLD_TASK_PATH = "/welfare_api/client/task/app/task/gold_task"
        private const val GOLD_TASK_DRAW_PATH = "/welfare_api/client/task/app/task/gold_task/draw"

        /** The view model of [context]'s activity, through the player module; null without one. */
        fun getViewModel(context: Context?): GoldTaskViewModel? =
            redPackageProviderOrNull()?.createGoldTaskViewModel(context)
    }
}
