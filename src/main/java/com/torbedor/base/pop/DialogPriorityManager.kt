/*
 * Keeps a low-priority small-amount notice from overlapping five other dialog types. The other
 * types also never show while that notice is up. Showing state lives in flags, some here and some
 * in PopManager. An optional weak map binds a type to the activity it appears on, so a check can
 * be limited to one live page. tryShow asks canShow and either runs the show action at once or
 * queues it in one of two lists chosen by type. onDialogDismissed clears the flag and drains the
 * opposite list on the main thread, where each queued action goes through tryShow again against
 * the top activity. Only onDialogDismissed drains the lists; the set…Showing(false) methods do
 * not.
 */
package com.torbedor.base.pop

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.LOG
import java.lang.ref.WeakReference

/**
 * 全局弹窗互斥管理器
 * 确保同一时间只有一个弹窗在展示
 * 与 PopManager 并列，统一管理互斥状态
 */
object DialogPriorityManager {
    private const val TAG = "SmallAmountNotify—DialogPriority"

    /**
     * 全局弹窗互斥：记录每种弹窗是否正在展示
     * 使用 @Volatile 保证多线程可见性
     */
    /** 播读红包弹窗状态 */
    @Volatile
    var isPlayerRedEnveShowing = false
        private set

    /** 全局弹窗状态 */
    @Volatile
    var isGlobalPopShowing = false
        private set

    /** 版本升级弹窗状态 */
    @Volatile
    var isSoftUpdateShowing = false
        private set

    /**
     * 弹窗类型枚举，用于统一查询
     */
    enum class DialogType {
        SMALL_AMOUNT_NOTIFY,    // 小额通知弹窗（最低优先级）
        PLAYER_RED_ENVE,        // 播读红包弹窗
        GLOBAL_POP,             // 全局弹窗
        SOFT_UPDATE,            // 版本升级弹窗
        WISH_LIST,              // 愿望单弹窗
        NEW_USER_TASK           // 新手任务引导弹窗
    }

    /**
     * 主线程 Handler，用于延迟消费待处理任务
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 每种弹窗类型所在的 Activity 弱引用（用于页面感知互斥）
     * 当 Activity 销毁时自动失效，无需手动清理
     */
    private val showingActivities = mutableMapOf<DialogType, WeakReference<Activity>>()

    /**
     * 等待小额通知关闭后执行的任务队列
     */
    private val pendingAfterSmallAmountClosed = mutableListOf<() -> Unit>()

    /**
     * 等待其他弹窗关闭后执行的任务队列（小额通知等其他弹窗关闭后才能展示）
     */
    private val pendingAfterOtherPopClosed = mutableListOf<() -> Unit>()

    // ==================== 核心判断方法 ====================

    /**
     * 判断指定类型的弹窗是否正在指定 Activity 上展示（Activity 需仍存活）
     */
    private fun isShowingOnActivity(type: DialogType, hostActivity: Activity): Boolean {
        // True only when the stored weak reference still resolves to the very same instance
        // (identity, not equals) and that activity is neither finishing nor destroyed. A type with
        // no entry, or whose activity was collected, counts as not showing on this page.
        val ref = showingActivities[type]
        val activity = ref?.get()
        return activity !== null
                && activity === hostActivity
                && !activity.isFinishing
                && !activity.isDestroyed
    }

    /**
     * 通知"其他弹窗已关闭"，消费 pendingAfterOtherPopClosed 队列
     * 跨弹窗互斥：非小额通知弹窗关闭后，触发小额通知消费
     */
    private fun notifyOtherPopDismissed() {
        val tasks: List<() -> Unit>
        // The list is copied and cleared under its lock, then run later on the main thread. An
        // action that is blocked again and re-queues itself therefore lands in the emptied list,
        // not in the copy being iterated.
        synchronized(pendingAfterOtherPopClosed) {
            // Nothing queued means nothing is posted to the handler.
            if (pendingAfterOtherPopClosed.isEmpty()) return
            tasks = pendingAfterOtherPopClosed.toList()
            pendingAfterOtherPopClosed.clear()
        }
        LOG.D(TAG, "notifyOtherPopDismissed, run ${tasks.size} pending")
        mainHandler.post {
            // Each action's failure is caught and logged, so one bad action does not stop the rest
            // of the batch.
            tasks.forEach { action ->
                runCatching { action() }
                    .onFailure { LOG.E(TAG, "pending run error", it) }
            }
        }
    }

    /**
     * 通知小额通知弹窗已关闭，消费 pendingAfterSmallAmountClosed 队列
     */
    private fun notifySmallAmountDismissed() {
        val tasks: List<() -> Unit>
        // Same copy, clear and post pattern as notifyOtherPopDismissed, for the list filled by the
        // five non-small-amount types.
        synchronized(pendingAfterSmallAmountClosed) {
            if (pendingAfterSmallAmountClosed.isEmpty()) return
            tasks = pendingAfterSmallAmountClosed.toList()
            pendingAfterSmallAmountClosed.clear()
        }
        LOG.D(TAG, "notifySmallAmountDismissed, run ${tasks.size} pending")
        mainHandler.post {
            tasks.forEach { action ->
                runCatching { action() }
                    .onFailure { LOG.E(TAG, "pending run error", it) }
            }
        }
    }

    /**
     * 将待处理的 showAction 注册到对应的等待队列
     */
    private fun registerPending(type: DialogType, showAction: () -> Unit) {
        // Small-amount requests wait for any other dialog to close; every other type waits only
        // for the small-amount notice. For example, a blocked SOFT_UPDATE goes to
        // pendingAfterSmallAmountClosed.
        when (type) {
            DialogType.SMALL_AMOUNT_NOTIFY -> registerPendingAfterOtherPopClosed(showAction)
            DialogType.PLAYER_RED_ENVE,
            DialogType.GLOBAL_POP,
            DialogType.SOFT_UPDATE,
            DialogType.WISH_LIST,
            DialogType.NEW_USER_TASK -> registerPendingAfterSmallAmountClosed(showAction)
        }
    }

    /**
     * 注册待处理任务：等待其他弹窗均关闭后再展示（用于小额通知）
     */
    private fun registerPendingAfterOtherPopClosed(showAction: () -> Unit) {
        // Locks on the list itself, the same lock notifyOtherPopDismissed takes while draining it.
        synchronized(pendingAfterOtherPopClosed) {
            pendingAfterOtherPopClosed.add(showAction)
            LOG.D(TAG, "registerPendingAfterOtherPopClosed, pendingCount=${pendingAfterOtherPopClosed.size}")
        }
    }

    /**
     * 判断指定类型的弹窗是否可以展示（核心互斥判断）
     * @param type 待展示的弹窗类型
     * @param hostActivity 宿主 Activity（可选）。传入时启用页面感知互斥：
     *   仅当 Activity 仍处于存活状态且与状态记录一致时才视为"正在展示"，
     *   防止 Activity 已销毁但 flag 未重置导致的误拦截
     */
    fun canShow(type: DialogType, hostActivity: Activity? = null): Boolean {
        // With a host activity, only dialogs bound to that same live activity through
        // showingActivities block. A blocker whose flag was set without an activity therefore does
        // not block a host-aware check. Without a host, the plain flags decide regardless of page.
        // For example, SOFT_UPDATE on activity A returns true while the small-amount notice is
        // bound to activity B, provided PopManager allows it. Non-small-amount types are never
        // blocked by each other here.
        return when (type) {
            // 小额通知最低，要等其他互斥弹窗关闭后才展示
            DialogType.SMALL_AMOUNT_NOTIFY -> {
                // The PopManager gate is checked before the blocking checks, so a false from it
                // returns without the log line.
                if (!PopManager.canShowSmallAmountNotify()) return false
                if (hostActivity != null && isAnyBlockingPopShowingOn(hostActivity)) {
                    LOG.D(TAG, "canShow($type): 互斥弹窗展示中，拦截")
                    return false
                }
                if (hostActivity == null && isAnyBlockingPopShowing()) {
                    LOG.D(TAG, "canShow($type): 互斥弹窗展示中，拦截")
                    return false
                }
                true
            }
            // 播读红包 / 全局弹窗：小额通知正在展示时拦截
            DialogType.PLAYER_RED_ENVE,
            DialogType.GLOBAL_POP -> {
                if (hostActivity != null && isShowingOnActivity(DialogType.SMALL_AMOUNT_NOTIFY, hostActivity)) {
                    LOG.D(TAG, "canShow($type): 小额通知展示中，拦截")
                    return false
                }
                // Without a host, any small-amount notice counts, whatever page it is on.
                if (hostActivity == null && PopManager.isSmallAmountNotifyShowing) {
                    LOG.D(TAG, "canShow($type): 小额通知展示中，拦截")
                    return false
                }
                true
            }
            // 版本升级：等小额通知关闭，且通过 PopManager 条件判断
            DialogType.SOFT_UPDATE -> {
                if (!PopManager.canShowSoftUpdatePop()) return false
                if (hostActivity != null && isShowingOnActivity(DialogType.SMALL_AMOUNT_NOTIFY, hostActivity)) {
                    LOG.D(TAG, "canShow($type): 小额通知展示中，拦截")
                    return false
                }
                if (hostActivity == null && PopManager.isSmallAmountNotifyShowing) {
                    LOG.D(TAG, "canShow($type): 小额通知展示中，拦截")
                    return false
                }
                true
            }
            // 愿望单：等小额通知关闭，且通过 PopManager 条件判断
            DialogType.WISH_LIST -> {
                if (!PopManager.canShowWishListDialog()) return false
                if (hostActivity != null && isShowingOnActivity(DialogType.SMALL_AMOUNT_NOTIFY, hostActivity)) {
                    LOG.D(TAG, "canShow($type): 小额通知展示中，拦截")
                    return false
                }
                if (hostActivity == null && PopManager.isSmallAmountNotifyShowing) {
                    LOG.D(TAG, "canShow($type): 小额通知展示中，拦截")
                    return false
                }
                true
            }
            // 新手任务：等小额通知关闭
            DialogType.NEW_USER_TASK -> {
                // Unlike SOFT_UPDATE and WISH_LIST, this type has no PopManager gate.
                if (hostActivity != null && isShowingOnActivity(DialogType.SMALL_AMOUNT_NOTIFY, hostActivity)) {
                    LOG.D(TAG, "canShow($type): 小额通知展示中，拦截")
                    return false
                }
                if (hostActivity == null && PopManager.isSmallAmountNotifyShowing) {
                    LOG.D(TAG, "canShow($type): 小额通知展示中，拦截")
                    return false
                }
                true
            }
        }
    }

    /**
     * 便捷方法：不限定宿主 Activity
     */
    fun canShowGlobalPop(): Boolean = canShow(DialogType.GLOBAL_POP)

    /**
     * 便捷方法：不限定宿主 Activity
     */
    fun canShowPlayerRedEnve(): Boolean = canShow(DialogType.PLAYER_RED_ENVE)

    /**
     * 便捷方法：不限定宿主 Activity
     */
    fun canShowSmallAmountNotify(): Boolean = canShow(DialogType.SMALL_AMOUNT_NOTIFY)

    /**
     * 便捷方法：不限定宿主 Activity
     */
    fun canShowSoftUpdatePop(): Boolean = canShow(DialogType.SOFT_UPDATE)

    /**
     * 便捷方法：不限定宿主 Activity
     */
    fun canShowWishListDialog(): Boolean = canShow(DialogType.WISH_LIST)

    /**
     * 判断是否有任何一个高优先级弹窗正在展示（给小额通知判断用）
     */
    fun isAnyBlockingPopShowing(): Boolean {
        // Three flags live here and two in PopManager. The small-amount flag itself is not part of
        // this check.
        return isPlayerRedEnveShowing
                || isGlobalPopShowing
                || isSoftUpdateShowing
                || PopManager.isWishListPopShowing
                || PopManager.isNewUserTaskPopShowing
    }

    /**
     * 页面感知版本：判断是否有任何一个互斥弹窗正在展示（限定宿主 Activity）
     */
    fun isAnyBlockingPopShowingOn(hostActivity: Activity): Boolean {
        return isShowingOnActivity(DialogType.PLAYER_RED_ENVE, hostActivity)
                || isShowingOnActivity(DialogType.GLOBAL_POP, hostActivity)
                || isShowingOnActivity(DialogType.SOFT_UPDATE, hostActivity)
                || isShowingOnActivity(DialogType.WISH_LIST, hostActivity)
                || isShowingOnActivity(DialogType.NEW_USER_TASK, hostActivity)
    }

    // ==================== 状态标记与通知 ====================

    /**
     * 设置全局弹窗状态
     * @param showing 是否正在展示
     * @param activity 宿主 Activity（可选），传入时绑定状态到具体 Activity
     */
    fun setGlobalPopShowing(showing: Boolean, activity: Activity? = null) {
        // Showing with no activity sets only the flag, so host-aware checks will not see it.
        // Hiding clears both the flag and the binding but does not drain any queue.
        isGlobalPopShowing = showing
        if (showing && activity !== null) {
            markDialogShowing(DialogType.GLOBAL_POP, activity)
        } else if (!showing) {
            showingActivities.remove(DialogType.GLOBAL_POP)
        }
        LOG.D(TAG, "setGlobalPopShowing: $showing")
    }

    /**
     * 设置播读红包弹窗状态
     */
    fun setPlayerRedEnveShowing(showing: Boolean, activity: Activity? = null) {
        // Same flag and binding rules as setGlobalPopShowing.
        isPlayerRedEnveShowing = showing
        if (showing && activity !== null) {
            markDialogShowing(DialogType.PLAYER_RED_ENVE, activity)
        } else if (!showing) {
            showingActivities.remove(DialogType.PLAYER_RED_ENVE)
        }
        LOG.D(TAG, "setPlayerRedEnveShowing: $showing")
    }

    /**
     * 设置版本更新弹窗状态
     */
    fun setSoftUpdateShowing(showing: Boolean, activity: Activity? = null) {
        isSoftUpdateShowing = showing
        if (showing && activity !== null) {
            markDialogShowing(DialogType.SOFT_UPDATE, activity)
        } else if (!showing) {
            showingActivities.remove(DialogType.SOFT_UPDATE)
        }
        LOG.D(TAG, "setSoftUpdateShowing: $showing")
    }

    /**
     * 尝试展示弹窗：可展示时立即展示，否则排队等待互斥弹窗关闭
     *
     * @param type 待展示的弹窗类型
     * @param hostActivity 宿主 Activity（必须）。用于：
     *   1. 即时判断：同一 Activity 的互斥弹窗状态检查，不跨页
     *   2. 延迟回调：延迟 showAction 以"新鲜" Activity 作为参数重新调用
     * @param showAction 实际展示弹窗的操作，接收一个可用的 Activity 参数：
     *   - 即时展示：传入的 hostActivity
     *   - 延迟展示：消费时从 ActivityStack 获取的当前可用 Activity（保证不传递死亡状态）
     */
    fun tryShow(type: DialogType, hostActivity: Activity, showAction: (Activity) -> Unit) {
        // 入口拦截：确认宿主 Activity 仍存活
        if (hostActivity.isFinishing || hostActivity.isDestroyed) {
            // A dead host drops the request; it is not queued.
            LOG.W(TAG, "tryShow($type): host Activity is dead, skip")
            return
        }
        if (canShow(type, hostActivity)) {
            // canShow does not record anything, so the caller's showAction must itself mark the
            // dialog through markDialogShowing or a set…Showing method. Exceptions are logged, not
            // rethrown.
            runCatching { showAction(hostActivity) }
                .onFailure { LOG.E(TAG, "tryShow($type) showAction error, Activity may be destroyed", it) }
            return
        }
        // 无法立即展示时排队，待互斥弹窗关闭后以栈顶 Activity 重试
        registerPending(type) {
            // Deferred actions use whatever Activity is on top at drain time, which may differ
            // from hostActivity. They go through tryShow again, so canShow is re-checked there and
            // a request still blocked waits in the queue once more.
            val liveActivity = ActivityStack.getInstance().topActivity
            // If no live activity is on top when the queue drains, the request is dropped for
            // good.
            if (liveActivity == null || liveActivity.isFinishing || liveActivity.isDestroyed) {
                LOG.W(TAG, "tryShow($type) deferred: no valid Activity, skip")
                return@registerPending
            }
            // If canShow still blocks here, the request is queued again and waits for the next
            // dismissal of the matching kind.
            tryShow(type, liveActivity, showAction)
        }
    }

    /**
     * 标记某个弹窗正在展示（记录 Activity 引用，页面感知互斥）
     */
    fun markDialogShowing(type: DialogType, activity: Activity) {
        // Only one activity is kept per type; a later call replaces the earlier binding.
        showingActivities[type] = WeakReference(activity)
    }

    // ==================== 生命周期通知 ====================

    /**
     * 通知某个弹窗已关闭，触发对应的等待队列消费
     */
    fun onDialogDismissed(type: DialogType) {
        // The binding is removed before the queue is drained. Example: a small-amount request
        // waits while GLOBAL_POP and SOFT_UPDATE both show. Dismissing GLOBAL_POP drains the
        // queue, and tryShow re-runs canShow. It still sees SOFT_UPDATE showing, so the request is
        // queued again until SOFT_UPDATE is dismissed.
        showingActivities.remove(type)
        when (type) {
            DialogType.SMALL_AMOUNT_NOTIFY -> {
                // 更新 PopManager 内部状态
                PopManager.isSmallAmountNotifyShowing = false
                // 消费等待小额通知关闭后的队列
                notifySmallAmountDismissed()
            }

            DialogType.PLAYER_RED_ENVE -> {
                isPlayerRedEnveShowing = false
                // 消费等待其他弹窗关闭后的队列（小额通知等）
                notifyOtherPopDismissed()
            }

            DialogType.GLOBAL_POP -> {
                isGlobalPopShowing = false
                notifyOtherPopDismissed()
            }

            DialogType.SOFT_UPDATE -> {
                isSoftUpdateShowing = false
                notifyOtherPopDismissed()
            }

            DialogType.WISH_LIST -> {
                PopManager.isWishListPopShowing = false
                notifyOtherPopDismissed()
            }

            DialogType.NEW_USER_TASK -> {
                PopManager.isNewUserTaskPopShowing = false
                notifyOtherPopDismissed()
            }
        }
    }

    /**
     * 注册待处理任务：等待小额通知关闭后再展示
     * 小额通知展示中，其他弹窗排队而非直接执行
     */
    fun registerPendingAfterSmallAmountClosed(showAction: () -> Unit) {
        // When called directly rather than through tryShow, the action runs as given after the
        // next small-amount dismissal, with no exclusion re-check unless it does one itself.
        synchronized(pendingAfterSmallAmountClosed) {
            pendingAfterSmallAmountClosed.add(showAction)
            LOG.D(TAG, "registerPendingAfterSmallAmountClosed, pendingCount=${pendingAfterSmallAmountClosed.size}")
        }
    }
}
