/*
 * Drives a repeating small-amount reward popup. tryShow checks for user info, a ready main page
 * and the time since the last show, then fetchTaskList queries tasks on the IO dispatcher.
 * drawAndShowNext claims the reward with a POST, and showNotifyDialog shows a card on the top
 * activity. When the card auto-dismisses while the page is resumed, scheduleNextTask posts a
 * delayed refresh that fetches again, so the chain repeats until no unrewarded sub-task is left.
 * Volatile flags coordinate this: isProcessing guards the whole chain, isFetching and isDrawing
 * guard single requests, and scheduledRunTimeMillis lets pause and resume cancel and repost the
 * pending refresh.
 */
package com.torbedor.incentive.redpackage.smallamount

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.torbedor.app.account.api.account
import com.torbedor.app.net.api.HttpParseException
import com.torbedor.app.net.api.HttpResponseException
import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.bindResponse
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpFetcher
import com.torbedor.app.track.IViewTrack
import com.torbedor.base.EvaActivity
import com.torbedor.base.pop.DialogPriorityManager
import com.torbedor.base.pop.PopManager
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.web.api.IWebProvider
import com.torbedor.eva.web.api.webProvider
import com.torbedor.incentive.redpackage.cash.CashNumFloatManagerProxy
import com.torbedor.incentive.redpackage.cash.CashNumFloatView
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.BaseResult
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 小额提现通知管理器
 *
 * 职责：
 * 1. 请求任务列表 API，筛选 type == "new_small_amount_reward"
 * 2. 领取奖励并展示自定义小额提现弹窗
 * 3. 用户点击卡片跳转提现页面
 * 4. 领取后延迟再次从服务端拉取任务列表，展示下一个未领金额
 * 5. 首次调用控制：距上次展示超过 interval+5s 才领取
 */
object SmallAmountNotifyManager {

    private const val TAG = "SmallAmountNotify"

    /** 默认调度延迟（秒） */
    private const val DEFAULT_NEXT_TASK_DELAY_S = 2

    /** 成功领取后到下次拉取列表的最小间隔（ms） */
    private const val MIN_NEXT_TASK_DELAY_MS = 1000L

    /** 互斥弹窗占用时重试间隔（ms） */
    private const val RETRY_DRAW_DELAY_MS = 1000L

    /**
     * Sent as the types query parameter and also required on each returned task, so the list
     * request and the client-side filter must agree on this value.
     */
    private const val TASK_TYPE = "new_small_amount_reward"

    /**
     * All delayed retries and the next-task refresh are posted here, so they run on the main
     * thread and removeCallbacks can cancel them through the same Runnable instances below.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Kept as a single instance so pause, resume and release can remove exactly this pending
     * callback.
     */
    private val scheduleNextRunnable = Runnable {
        doRefreshAndContinue()
    }

    /** 距上次展示间隔不足时，延迟后再拉取 */
    private val delayedTryShowRunnable = Runnable {
        LOG.D(TAG, "delayedTryShowRunnable")
        fetchTaskList()
    }

    /** 等待主页就绪/开屏广告结束后重试 */
    private val retrySplashRunnable = Runnable {
        tryShow()
    }

    /** 弹窗互斥占用时重试领取 */
    private val retryDrawRunnable = Runnable {
        drawAndShowNext()
    }

    /** 最后一次展示小额通知弹窗的时间戳（ms） */
    @Volatile
    private var lastShowTimeMillis: Long = 0L
    /**
     * Held weakly so a stored page tracker does not keep its page alive; findResumedViewTrack
     * falls back to the activity's own tracker once it is cleared.
     */
    private var lastViewTrackRef: WeakReference<IViewTrack>? = null

    /**
     * True from the moment tryShow commits to a show until the chain ends: the early exits in
     * fetch, draw and dialog clear it, a card click clears it, and an auto-dismiss clears it only
     * when it does not schedule the next task.
     */
    @Volatile
    private var isProcessing = false
    /**
     * Guards against a second concurrent task-list request; cleared in the coroutine's finally
     * block whatever the outcome.
     */
    @Volatile
    private var isFetching = false
    /**
     * Set before the draw request is launched and cleared in its finally block, so only one claim
     * request runs at a time.
     */
    @Volatile
    private var isDrawing = false

    /** 用户信息未就绪时，注册成功后需补一次任务拉取 */
    @Volatile
    private var needRetryFetchOnRegisterSuccess = false

    /**
     * 当前任务（用于弹窗展示、领取成功后刷新）
     */
    @Volatile
    private var currentTask: SmallAmountTask? = null

    /** 下次 scheduleNextTask 的目标执行时刻（uptime ms），0 表示无待执行 */
    @Volatile
    private var scheduledRunTimeMillis: Long = 0L

    /**
     * 页面是否在 onResume 状态。
     */
    @Volatile
    private var isOnResume: Boolean = true

    // ==================== 页面感知控制 ====================

    /**
     * 暂停 scheduleNextTask，取消已 POST 到主线程队列的待执行任务。
     */
    fun onActivityPause() {
        // Clearing isProcessing lets tryShow start again later. scheduledRunTimeMillis is left
        // set, so onActivityResume can repost the refresh and tryShow keeps deferring to it.
        isOnResume = false
        isProcessing = false
        mainHandler.removeCallbacks(delayedTryShowRunnable)
        mainHandler.removeCallbacks(retrySplashRunnable)
        mainHandler.removeCallbacks(retryDrawRunnable)
        // With nothing scheduled there is no next-task callback to remove.
        if (scheduledRunTimeMillis <= 0L) return
        mainHandler.removeCallbacks(scheduleNextRunnable)
        LOG.D(TAG, "onActivityPause: 暂停 scheduleNextTask，回到页面后将恢复")
    }

    /**
     * 恢复被暂停的 scheduleNextTask，补偿页面不可见期间的剩余时间。
     * 若剩余时间 <= 0 则立即执行。
     */
    fun onActivityResume() {
        isOnResume = true
        if (scheduledRunTimeMillis <= 0L) return
        mainHandler.removeCallbacks(scheduleNextRunnable)
        // Both values use uptimeMillis, matching scheduleNextTask. Example: scheduled for uptime
        // 50000 and resumed at 48500, the refresh is reposted 1500 ms later; resumed at 51000,
        // remaining is negative and the refresh runs at once.
        val remaining = scheduledRunTimeMillis - SystemClock.uptimeMillis()
        if (remaining <= 0L) {
            scheduledRunTimeMillis = 0L
            doRefreshAndContinue()
        } else {
            mainHandler.postDelayed(scheduleNextRunnable, remaining)
            LOG.D(TAG, "onActivityResume: 恢复 scheduleNextTask，${remaining}ms 后执行")
        }
    }

    /**
     * Returns the manager to idle: the flags and currentTask are cleared and all four runnables
     * are removed, so no queued callback restarts the chain. lastShowTimeMillis, isOnResume and
     * the tracker reference are kept.
     */
    fun release() {
        isProcessing = false
        isFetching = false
        isDrawing = false
        currentTask = null
        mainHandler.removeCallbacks(scheduleNextRunnable)
        mainHandler.removeCallbacks(delayedTryShowRunnable)
        mainHandler.removeCallbacks(retrySplashRunnable)
        mainHandler.removeCallbacks(retryDrawRunnable)
        scheduledRunTimeMillis = 0L
    }

    fun setLastViewTrack(viewTrack: IViewTrack?) {
        lastViewTrackRef = viewTrack?.let { WeakReference(it) }
    }

    fun getLastViewTrack(): IViewTrack? = lastViewTrackRef?.get()

    /** 用户注册成功后由外部检查并触发一次补偿拉取 */
    fun shouldRetryFetchOnRegisterSuccess(): Boolean {
        return needRetryFetchOnRegisterSuccess
    }

    /**
     * 尝试展示小额通知。
     * - 首次或上次展示超过 interval+5s 才调用；否则延迟到满足条件后再领取
     * - 主页就绪且开屏广告结束后，拉取列表并自动领取展示
     */
    fun tryShow() {
        // Only one show chain runs at a time; this also blocks calls while a delayed fetch or
        // retry from an earlier call is pending.
        if (isProcessing) {
            LOG.D(TAG, "tryShow: 正在处理中，跳过")
            return
        }
        // A pending next-task refresh will fetch on its own, so starting another chain here would
        // duplicate it.
        if (scheduledRunTimeMillis > 0L) {
            LOG.D(TAG, "tryShow: 已有 scheduleNextTask 待执行，跳过")
            return
        }
        // A missing usr parameter or an empty account name ends the call without setting
        // isProcessing; the flag is exposed through shouldRetryFetchOnRegisterSuccess so the
        // caller can try again after registration.
        if (TextUtils.isEmpty(http().getUrlParam("usr")) || account().name.isEmpty()) {
            LOG.D(TAG, "tryShow: 无用户信息，等注册成功后再请求")
            needRetryFetchOnRegisterSuccess = true
            return
        }
        // The retry is removed before it is posted, so at most one retrySplashRunnable is ever
        // queued.
        if (!PopManager.hasShowMainPage
            || IMainProvider.insOrNull()?.isShowingSplashAd() == true
        ) {
            LOG.D(TAG, "tryShow: 主页面尚未就绪或开屏广告展示中，1000ms 后重试")
            mainHandler.removeCallbacks(retrySplashRunnable)
            mainHandler.postDelayed(retrySplashRunnable, 1000L)
            return
        }

        // 首次调用控制：距上次展示时间是否满足 interval + 5s
        val intervalMs = getNextTaskDelayMs() + 5000
        // Wall-clock time is used because showNotifyDialog stamps lastShowTimeMillis with
        // currentTimeMillis. Example: with no current task the delay is 2000 ms, so intervalMs is
        // 7000; if the last show was 4000 ms ago, the fetch is delayed by 3000 ms.
        val now = System.currentTimeMillis()
        if (lastShowTimeMillis > 0L) {
            val elapsed = now - lastShowTimeMillis
            if (elapsed < intervalMs) {
                val remaining = intervalMs - elapsed
                if (remaining > 0L) {
                    // isProcessing is set before the delay so further tryShow calls are ignored
                    // while waiting; the delayed runnable calls fetchTaskList directly, which
                    // repeats the user and main-page checks but not this timing check.
                    isProcessing = true
                    mainHandler.removeCallbacks(delayedTryShowRunnable)
                    mainHandler.postDelayed(delayedTryShowRunnable, remaining)
                    LOG.D(TAG, "tryShow: 距上次展示不足 ${intervalMs}ms，${remaining}ms 后领取")
                }
                return
            }
        }

        // First show, or enough time has passed: claim the chain and fetch at once.
        isProcessing = true
        fetchTaskList()
    }

    private fun jumpToWithdraw() {
        try {
            // Exceptions from building the URL or opening the page are logged and swallowed, so a
            // failed jump never escapes into the dialog click handler.
            val withdrawUrl = "${http().getHostPath(IHttp.Host.H5)}/sukan-playlet/qukane/withdraw/index.html"
            webProvider().startToH5(withdrawUrl)
        } catch (e: Exception) {
            LOG.E(TAG, "jumpToWithdraw error: ${e.message}")
        }
    }

    /**
     * 调度下一个任务的领取：延迟后从服务端重新拉取列表，再展示下一个未领金额。
     */
    private fun scheduleNextTask() {
        // The target time is recorded in uptime so onActivityResume can compute the remaining
        // delay; tryShow refuses to start while it is non-zero.
        val delayMs = getNextTaskDelayMs()
        scheduledRunTimeMillis = SystemClock.uptimeMillis() + delayMs
        mainHandler.postDelayed(scheduleNextRunnable, delayMs)
    }

    /**
     * 关闭弹窗后刷新任务列表并领取下一条，由 scheduleNextRunnable 调用
     */
    private fun doRefreshAndContinue() {
        LOG.D(TAG, "doRefreshAndContinue")
        // Cleared before fetching so the finished schedule no longer blocks tryShow.
        scheduledRunTimeMillis = 0L
        fetchTaskList()
    }

    /**
     * 从服务端请求任务列表，取第一个有未领取子任务的任务，交给领取流程展示弹窗。
     */
    private fun fetchTaskList() {
        // These checks repeat tryShow's because delayed runnables also reach this method after
        // state may have changed; each failing check ends the chain by clearing isProcessing.
        if (TextUtils.isEmpty(http().getUrlParam("usr")) || account().name.isEmpty()) {
            LOG.D(TAG, "fetchTaskList: 无用户信息，跳过请求")
            needRetryFetchOnRegisterSuccess = true
            isProcessing = false
            return
        }
        if (!PopManager.hasShowMainPage
            || IMainProvider.insOrNull()?.isShowingSplashAd() == true
        ) {
            LOG.D(TAG, "fetchTaskList: 主页面尚未就绪或开屏广告展示中，跳过")
            isProcessing = false
            return
        }
        // isProcessing is left alone here, because the request already in flight will clear it or
        // carry the chain on.
        if (isFetching) {
            LOG.D(TAG, "fetchTaskList: 已有请求进行中，跳过")
            return
        }
        // 页面不可见时不展示弹窗
        if (!isOnResume) {
            LOG.D(TAG, "fetchTaskList: 当前页面不支持弹窗，跳过")
            isProcessing = false
            return
        }
        // Set on the calling thread before launching, so a second caller sees it before the
        // coroutine starts.
        isFetching = true
        needRetryFetchOnRegisterSuccess = false
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // The anonymous TypeToken subclass keeps the generic list type available to Gson
                // at runtime.
                val itemType = object : TypeToken<BaseResult<List<SmallAmountTask>>>() {}.type
                // runCatching turns a network error, an HTTP status of 400 or above, or a null
                // parse result into a null result, so all of them take the no-task path below
                // instead of the catch block.
                val result = runCatching {
                    val response = httpFetcher().fetch {
                        setUrl(getTaskListUrl())
                        setParams(mutableMapOf("types" to TASK_TYPE))
                    }
                    if (response.code >= 400) {
                        throw HttpResponseException(response.code, "http code == ${response.code}")
                            .bindResponse(response)
                    }
                    val parsed: BaseResult<List<SmallAmountTask>>? =
                        http().parseObject(response.body.string, itemType)
                    parsed ?: throw HttpParseException(-1, "HttpResponse 解析结果为null").bindResponse(response)
                }.getOrNull()

                LOG.D(TAG, "fetchTaskList: code=${result?.code}, taskCount=${result?.body?.size}")

                val list = result?.body
                if (list.isNullOrEmpty()) {
                    LOG.D(TAG, "fetchTaskList: 无任务")
                    isProcessing = false
                    return@launch
                }

                // Null entries are dropped, and the first task of the requested type that still
                // has an unrewarded sub-task wins; later tasks wait for the next refresh.
                val task = list.filterNotNull().firstOrNull { it.type == TASK_TYPE && it.hasUnrewardedSubTask() }
                if (task == null) {
                    LOG.D(TAG, "fetchTaskList: 无未领取的任务")
                    isProcessing = false
                    return@launch
                }

                // Stored before drawing because drawAndShowNext and getNextTaskDelayMs read it.
                // This call runs on the IO coroutine, while retryDrawRunnable later calls the same
                // method on the main thread.
                currentTask = task
                drawAndShowNext()

            } catch (e: Exception) {
                LOG.E(TAG, "fetchTaskList error: ${e.message}")
                isProcessing = false
            } finally {
                // Cleared even when a draw was started, since drawAndShowNext only launches its
                // own request and returns.
                isFetching = false
            }
        }
    }

    /**
     * 领取奖励并展示弹窗。
     * 弹窗标题使用 task.title，副标题使用 task.subTitle。
     * 需确保无其他互斥弹窗展示。
     */
    private fun drawAndShowNext() {
        // 互斥：同一时刻仅允许一次领取请求
        if (isDrawing) {
            LOG.D(TAG, "drawAndShowNext: 已有领奖请求进行中，跳过")
            return
        }
        // Without a task there is nothing to claim, so the chain ends.
        val task = currentTask ?: run {
            isProcessing = false
            return
        }
        // When every sub-task is rewarded, PopManager is told the small-amount notice is finished.
        val subTask = task.getFirstUnrewardedSubTask() ?: run {
            LOG.D(TAG, "drawAndShowNext: 所有子任务已领完")
            isProcessing = false
            PopManager.setSmallAmountNotifyDone(true)
            return
        }
        // 弹窗互斥：确保无其他弹窗展示，避免与 App 内弹窗同时展示
        val topActivity = ActivityStack.getInstance().topActivity
        // The blocking-pop check is narrowed to the top activity only while that activity is still
        // usable; otherwise the global check is used.
        val shouldDeferForAnyPop = if (topActivity != null &&
            !topActivity.isFinishing &&
            !topActivity.isDestroyed
        ) {
            DialogPriorityManager.isAnyBlockingPopShowingOn(topActivity)
        } else {
            DialogPriorityManager.isAnyBlockingPopShowing()
        }
        // Deferring keeps isProcessing set, so the chain waits here and retries every second until
        // no blocking pop is showing or a pause removes the retry.
        if (shouldDeferForAnyPop) {
            LOG.D(TAG, "drawAndShowNext: 互斥弹窗展示中(${topActivity?.javaClass?.simpleName})，${RETRY_DRAW_DELAY_MS}ms 后重试")
            mainHandler.removeCallbacks(retryDrawRunnable)
            mainHandler.postDelayed(retryDrawRunnable, RETRY_DRAW_DELAY_MS)
            return
        }
        // The draw proceeds, so any leftover retry for this same draw is dropped.
        mainHandler.removeCallbacks(retryDrawRunnable)
        isDrawing = true
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val itemType = object : TypeToken<BaseResult<DrawGiftBody>>() {}.type
                val drawResult = runCatching {
                    val response = httpFetcher().fetch {
                        setUrl(getDrawGiftUrl())
                        setMethod(Method.POST)
                        // Only the task id and act id are sent; subTask is used below just for the
                        // fallback amount.
                        setPostBody(mutableMapOf(
                            "task_id" to task.id,
                            "act_id" to task.actId
                        ))
                    }
                    if (response.code >= 400) {
                        throw HttpResponseException(response.code, "http code == ${response.code}")
                            .bindResponse(response)
                    }
                    val parsed: BaseResult<DrawGiftBody>? = http().parseObject(response.body.string, itemType)
                    parsed ?: throw HttpParseException(-1, "HttpResponse 解析结果为null").bindResponse(response)
                }.getOrNull()

                LOG.D(TAG, "drawGift: code=${drawResult?.code}, isSuccess=${drawResult?.isSuccess()}")

                // A null result or an unsuccessful one ends the chain, except that code 99002
                // still goes on to show the dialog.
                if (drawResult == null || (!drawResult.isSuccess() && drawResult.code != "99002")) {
                    LOG.E(TAG, "drawGift 失败: code=${drawResult?.code}")
                    isProcessing = false
                    return@launch
                }

                // The amount comes first from the server's first gift, formatted with two
                // decimals, e.g. 0.3 becomes 0.30; with no gift info it falls back to the
                // sub-task's own amount.
                val giftInfo = drawResult.body?.giftInfo?.firstOrNull()
                val amountYuan = giftInfo?.let { String.format("%.2f", it.rmb) }
                    ?: task.getAmountYuan(subTask)

                // Dialog and view work must run on the UI thread; after the dialog is shown, the
                // top activity's CashNumFloatView, if any, reloads its money info.
                HandlerUtil.runOnUiThread {
                    showNotifyDialog(amountYuan, task.title, task.subTitle)
                    val topActivity = ActivityStack.getInstance().topActivity
                    if (topActivity != null) {
                        val floatView = CashNumFloatManagerProxy.getFloatView(topActivity)
                        (floatView as? CashNumFloatView)?.loadMoneyInfo()
                    }
                }

            } catch (e: Exception) {
                LOG.E(TAG, "drawGift error: ${e.message}")
                isProcessing = false
            } finally {
                isDrawing = false
            }
        }
    }

    private fun showNotifyDialog(amountYuan: String, title: String, subTitle: String) {
        val topActivity = ActivityStack.getInstance().topActivity
        // An EvaActivity is needed both as the dialog context and for the mViewTrack fallback.
        if (topActivity !is EvaActivity) {
            LOG.E(TAG, "showNotifyDialog: topActivity 不可用")
            isProcessing = false
            return
        }
        // A finishing or destroyed activity gets no dialog; the chain ends and isProcessing is
        // cleared.
        if (topActivity.isFinishing || topActivity.isDestroyed) {
            LOG.D(TAG, "showNotifyDialog: Activity 已结束或已销毁，不展示，避免 WindowLeaked")
            isProcessing = false
            return
        }
        LOG.D(TAG, "showNotifyDialog: amount=$amountYuan ,topActivity: $topActivity")
        // 记录本次展示时间戳，用于首次调用控制（距上次展示 > interval+5s 才允许领取）
        lastShowTimeMillis = System.currentTimeMillis()
        val track = findResumedViewTrack(topActivity)
        // The two callbacks decide how the chain continues: a card click ends it after the
        // withdraw jump, while an auto-dismiss schedules the next refresh only if the page is
        // still resumed.
        val dialog = SmallAmountNotifyDialog(
            context = topActivity,
            viewTrack = track,
            amountYuan = amountYuan,
            title = title,
            subTitle = subTitle,
            onCardClick = {
                LOG.D(TAG, "卡片被点击，跳转提现页")
                if (!webProvider().isLogin()) {
                    // When the user is not logged in, the withdraw page opens from the login
                    // callback whatever data it returns, and isProcessing stays set until that
                    // callback fires.
                    webProvider().jumpToLogin(android.os.Bundle().apply {
                        putInt("loginSources", 0)
                    }, false, object : IWebProvider.ProviderLoginCallback {
                        override fun onLoginResult(data: JSONObject?) {
                            jumpToWithdraw()
                            isProcessing = false
                        }
                    })
                } else {
                    jumpToWithdraw()
                    isProcessing = false
                }
            },
            onAutoDismiss = {
                if (isOnResume) {
                    // Scheduling keeps isProcessing set, so tryShow stays blocked until the
                    // refresh ends the chain or shows the next card.
                    LOG.D(TAG, "卡片自动消失，${getNextTaskDelayMs()}ms 后领取下一个")
                    scheduleNextTask()
                } else {
                    LOG.D(TAG, "卡片自动消失时已切到非首页 tab，不调度下一个")
                    isProcessing = false
                }
            }
        )
        dialog.show()
    }

    /**
     * 优先使用 lastViewTrackRef；若为空则回退到当前页面的 mViewTrack。
     */
    private fun findResumedViewTrack(topActivity: EvaActivity): IViewTrack {
        return getLastViewTrack() ?: topActivity.mViewTrack
    }

    private fun getBaseUrl(): String {
        // Both endpoints share the WELFARE host, so changing it moves the list and draw requests
        // together.
        return http().getHostPath(IHttp.Host.WELFARE)
    }

    private fun getTaskListUrl(): String {
        return "${getBaseUrl()}/welfare_api/client/task/app/task/list/by_types"
    }

    private fun getDrawGiftUrl(): String {
        return "${getBaseUrl()}/welfare_api/client/task/app/task/draw_gift"
    }

    /**
     * @return 下次拉取任务列表的间隔（ms），基于 intervalTime(秒)；未拉取到则用默认
     */
    private fun getNextTaskDelayMs(): Long {
        // Reads the current task, so the delay follows the task fetched most recently; before any
        // fetch the default applies.
        val intervalS = currentTask?.intervalTime ?: DEFAULT_NEXT_TASK_DELAY_S
        // Negative values fall back to the default, and the result is at least 1000 ms. Examples:
        // 3 gives 3000 ms, 0 is raised to 1000 ms, -1 gives 2000 ms, and no task gives 2000 ms.
        val delayMs = (if (intervalS >= 0) intervalS * 1000L else DEFAULT_NEXT_TASK_DELAY_S * 1000L)
            .coerceAtLeast(MIN_NEXT_TASK_DELAY_MS)
        return delayMs
    }
}
