package com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpFetcher
import com.torbedor.incentive.redpackage.cash.CashTaskManager
import com.torbedor.incentive.redpackage.floatView.base.api.redPackageProviderOrNull
import com.torbedor.incentive.redpackage.floatView.coinTask.AllVideoTaskManager
import com.torbedor.incentive.redpackage.floatView.coinTask.DrawResult
import com.torbedor.incentive.redpackage.floatView.coinTask.VideoTaskKVStorage
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.AllVideoTaskData
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.CoinTaskProcess
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.NoAdTaskBean
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.OriginCoinTaskBean
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.SubTaskList
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.UserCash
import com.torbedor.incentive.redpackage.floatView.coinTask.interval.Interval
import com.torbedor.incentive.redpackage.floatView.coinTask.welfareCall
import com.torbedor.utils.LOG
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * The coin and cash tasks of one activity (shared through its ViewModelProvider). The coin task
 * is a row of circles, each done at a number of watch seconds of the day and rewarded by the
 * server with its coins; the watch time counts up while a video plays.
 */
class CoinTaskViewModel : BaseViewModel() {

    /** The latest cash task from the server. */
    val cashData = MutableLiveData<OriginCoinTaskBean?>()

    /** The coin ring of the circle in progress. */
    val taskProcess = MutableLiveData<CoinTaskProcess>()

    /** The coins of a circle just rewarded. */
    val perCircleFinish = MutableLiveData<Int>()

    /** The coins of all circles, once the last one is rewarded. */
    val allCircleFinish = MutableLiveData<Int>()

    /** Whether every circle is rewarded, once the task is known. */
    val allIsRewarded = MutableLiveData<Boolean?>()

    val noAdTask = MutableLiveData<NoAdTaskBean>()

    val userCash = MutableLiveData<UserCash>()

    /** The red-envelope task, null when there is none left. */
    val redEnveDataLiveData = MutableLiveData<OriginCoinTaskBean?>()

    /** Today's watch time, ms. */
    var durationTime = 0L

    /** The circle in progress, from 0. */
    var currentToaCircle = 0

    /** The coins of the circle in progress. */
    var currentLottieNum = 0

    /** -1 before the task is known, 0 while circles are left, 1 when all are rewarded. */
    var taskStatus = -1

    private var circles: List<SubTaskList> = emptyList()
    private var task: OriginCoinTaskBean? = null
    private var interval: Interval? = null
    private var playing = false
    private var drawing = false

    /**
     * Fetches the cash task and hands it to [CashTaskManager] and then to [cashData], first the
     * last good answer if there is one, then the server's. A failed fetch changes nothing.
     */
    fun loadCashTask() {
        viewModelScope.launch {
            try {
                httpFetcher().get(http().getHostPath(IHttp.Host.WELFARE) + CASH_TASK_PATH, OriginCoinTaskBean::class.java) { _, bean ->
                    CashTaskManager.cashData = bean
                    cashData.value = bean
                }
            } catch (e: Exception) {
                LOG.E(TAG, "loadCashTask failed: ${e.message}")
            }
        }
    }

    /** Fetches the coin task for [todayMs] of watching (or the time counted so far). */
    fun loadAllVideoTask(todayMs: Long?) {
        if (todayMs != null && todayMs > durationTime) durationTime = todayMs
        viewModelScope.launch {
            val bean = welfareCall(VIDEO_TASK_PATH, OriginCoinTaskBean::class.java, mapOf("duration" to "${durationTime / 1000}"))
            if (bean != null) setTask(bean)
        }
    }

    /** Fetches the task again with the time counted so far. */
    fun updateTask() {
        if (task != null) loadAllVideoTask(null)
    }

    private fun setTask(bean: OriginCoinTaskBean) {
        task = bean
        circles = bean.sub_task_list.orEmpty()
        VideoTaskKVStorage.saveAllVideoTaskData(AllVideoTaskData(circles.map { it.reward_amount }, circles.map { it.duration_limit }))
        currentToaCircle = circles.indexOfFirst { it.reward_status != REWARDED }.let { if (it < 0) circles.size else it }
        val done = currentToaCircle >= circles.size
        taskStatus = if (done) 1 else 0
        allIsRewarded.value = done
        if (done) stopLoop() else syncProgress()
    }

    /** The ring for [durationTime]; a circle reached is claimed. */
    private fun syncProgress() {
        val circle = circles.getOrNull(currentToaCircle) ?: return
        val from = circles.getOrNull(currentToaCircle - 1)?.duration_limit ?: 0
        val seconds = durationTime / 1000f
        val progress = ((seconds - from) * 100f / (circle.duration_limit - from).coerceAtLeast(1)).coerceIn(0f, 100f)
        currentLottieNum = circle.reward_amount
        taskProcess.value = CoinTaskProcess(progress, circle.reward_amount)
        if (progress >= 100f) claim(circle)
    }

    private fun claim(circle: SubTaskList) {
        if (drawing) return
        drawing = true
        viewModelScope.launch {
            val params = mapOf("task_id" to circle.id, "act_id" to (task?.act_id ?: ""), "duration" to "${durationTime / 1000}")
            val result = welfareCall(VIDEO_TASK_DRAW_PATH, DrawResult::class.java, params, post = true)
            drawing = false
            if (result == null || circles.getOrNull(currentToaCircle)?.id != circle.id) return@launch
            circles = circles.map { if (it.id == circle.id) it.copy(reward_status = REWARDED) else it }
            currentToaCircle++
            perCircleFinish.value = result.amount
            if (currentToaCircle >= circles.size) {
                taskStatus = 1
                stopLoop()
                allCircleFinish.value = circles.sumOf { it.reward_amount }
                allIsRewarded.value = true
            } else {
                syncProgress()
            }
        }
    }

    /**
     * A video plays: today's watch time counts up from [time] ms (when [syncTime], else from the
     * time counted so far) each second while [owner] is resumed. A running count goes on unless
     * [force].
     */
    fun videoStartPlay(owner: LifecycleOwner, time: Long?, syncTime: Boolean, force: Boolean = false) {
        if (taskStatus != 0) return
        if (syncTime && time != null) durationTime = time
        if (playing && !force) return
        playing = true
        interval?.cancel()
        interval = Interval(-1, 1, TimeUnit.SECONDS, durationTime / 1000).onlyResumed(owner).subscribe { _, s ->
            durationTime = s * 1000
            syncProgress()
        }.also { it.start() }
    }

    fun videoStopPlay() {
        playing = false
        interval?.pause()
    }

    private fun stopLoop() {
        playing = false
        interval?.cancel()
        interval = null
    }

    fun isStartLoop(): Boolean = playing

    fun isHasTaskDoing(): Boolean = taskStatus == 0

    fun checkAllTaskRewarded(): Boolean = allIsRewarded.value == true

    /** Whether the circle [durationTime] ms is in is the last one. */
    fun isCurrentTaskLast(durationTime: Long): Boolean =
        circles.isNotEmpty() && AllVideoTaskManager.getCurrentCircle(durationTime) >= circles.size

    /** The ring for [todayMs] of watching, without counting on. */
    fun onlySyncUIProgressByTime(todayMs: Long?) {
        if (todayMs != null) durationTime = todayMs
        syncProgress()
    }

    /** The ring at [progress], without counting on. */
    fun onlySyncUIProgressByProgress(progress: Float?) {
        val circle = circles.getOrNull(currentToaCircle) ?: return
        taskProcess.value = CoinTaskProcess(progress ?: 0f, circle.reward_amount)
    }

    /** Back to an unknown task (another account). */
    fun resetTask() {
        stopLoop()
        task = null
        circles = emptyList()
        durationTime = 0
        currentToaCircle = 0
        taskStatus = -1
    }

    /** The counting goes on if a video was playing; then [block]. */
    fun resume(block: () -> Unit) {
        if (playing) interval?.resume()
        block()
    }

    /** Fetches the user's cash into [userCash]. */
    fun getUsesCashData() {
        viewModelScope.launch {
            welfareCall(USER_CASH_PATH, UserCash::class.java)?.let { userCash.value = it }
        }
    }

    /** Fetches the red-envelope and ad-free tasks. */
    fun loadTaskDataById() {
        viewModelScope.launch {
            val tasks = welfareCall(PLAYER_TASKS_PATH, PlayerTasks::class.java) ?: return@launch
            val red = tasks.red_envelope?.takeIf { it.sub_task_list?.firstOrNull()?.reward_status != REWARDED }
            AllVideoTaskManager.redEnvelopeData = red
            redEnveDataLiveData.value = red
            tasks.no_ad?.let { noAdTask.value = it }
        }
    }

    /** Claims red-envelope task [taskId]; [done] gets the coins, or null when it can't be claimed. */
    fun drawRedEnvelope(taskId: String?, done: (Int?) -> Unit) {
        val red = AllVideoTaskManager.redEnvelopeData?.takeIf { it.id == taskId } ?: return done(null)
        viewModelScope.launch {
            val params = mapOf("task_id" to (red.id ?: ""), "act_id" to (red.act_id ?: ""))
            val result = welfareCall(RED_ENVELOPE_DRAW_PATH, DrawResult::class.java, params, post = true)
            if (result != null) {
                AllVideoTaskManager.redEnvelopeData = null
                redEnveDataLiveData.value = null
            }
            done(result?.amount)
        }
    }

    /** The player's tasks by id: the red envelope and the ad-free task. */
    private class PlayerTasks(val red_envelope: OriginCoinTaskBean? = null, val no_ad: NoAdTaskBean? = null)

    companion object {
        private const val TAG = "CoinTaskViewModel"
        private const val REWARDED = "rewarded"
        private const val CASH_TASK_PATH = "/welfare_api/client/task/app/task/cash_task"
        private const val VIDEO_TASK_PATH = "/welfare_api/client/task/app/task/video_task"
        private const val VIDEO_TASK_DRAW_PATH = "/welfare_api/client/task/app/task/video_task/draw"
        private const val PLAYER_TASKS_PATH = "/welfare_api/client/task/app/task/player_tasks"
        private const val RED_ENVELOPE_DRAW_PATH = "/welfare_api/client/task/app/task/red_envelope/draw"
        private const val USER_CASH_PATH = "/welfare_api/client/user/cash"

        /** The view model of [context]'s activity, through the player module; null without one. */
        fun getViewModel(context: Context?): CoinTaskViewModel? =
            redPackageProviderOrNull()?.createCoinTaskViewModel(context)
    }
}
