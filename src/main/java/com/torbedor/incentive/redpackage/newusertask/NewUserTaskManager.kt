/*
 * Decides whether the new-user task popup may appear, and fetches its data through NewUserTaskVm.
 * A record holding a first and a last day-begin timestamp is kept in MMKV under TASK_NAME.
 * canNewUserTaskShow only reads that record, while canShow also rewrites it. onResume and
 * setShowDelay are the triggers: when their preconditions hold and MainActivity is on top they
 * call getData, otherwise they call done. Results that arrive before a listener is registered are
 * remembered in isSuccess and replayed by setListener.
 */
package com.torbedor.incentive.redpackage.newusertask

import android.text.TextUtils

import com.tencent.mmkv.MMKV
import com.torbedor.app.account.api.account
import com.torbedor.app.net.api.http
import com.torbedor.base.pop.PopManager
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.web.bean.NewUserTaskInfo
import com.torbedor.incentive.redpackage.newusertask.vm.NewUserTaskVm
import com.torbedor.incentive.redpackage.smallamount.SmallAmountNotifyManager
import com.torbedor.router.api.Router
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.DATE
import com.torbedor.utils.LOG
import com.torbedor.web.business.pop.RecommendPlayPopManager

import java.util.Date

object NewUserTaskManager {

    private const val MMKV_CONFIG_NAME = "video_task"
    const val TASK_NAME = "new_user_task_native"

    /**
     * Set by canShow and never cleared here, so once canShow has run, onResume always goes to done
     * instead of fetching.
     */
    private var hasShowed = false
    private var resumeCount = 0
    private var newUserTaskListener: NewUserTaskListener? = null
    private val newUserTaskVm = NewUserTaskVm()

    /**
     * setListener replays this state: 1 resends show with the cached data, 2 resends notShow, and
     * -1 sends nothing.
     */
    private var isSuccess = -1  // -1 未请求 1表示成功 2表示失败
    private var isResolveTF = false  //投放标
    private var isDelay = true
    /** Whether the popup waits for onResume rather than the last setShowDelay. */
    val isShowDelay: Boolean get() = isDelay
    /**
     * Starts at 1. setShowDelay acts only while it is not 1 and then sets it back to 1, so each
     * setToufangRequestStatus call with another value allows at most one setShowDelay pass.
     */
    private var toufangRequestStatus = 1//投放请求状态
    var updateDialogHasShowed = false

    /**
     * Returns null when no record has been stored yet, and both show checks treat that as a first
     * run.
     */
    private fun get(): NewUserTaskInfo? {
        return MMKV.mmkvWithID(MMKV_CONFIG_NAME, 0)
            .decodeParcelable(TASK_NAME, NewUserTaskInfo::class.java)
    }

    /**
     * lastTimestamp is always today's day begin, while firstTimestamp is carried over from any
     * stored record. For example, if the first save was on day D, a save on day D+2 stores last
     * D+2 and first D.
     */
    private fun save() {
        val lastTimestamp = DATE.getFixedDayBegin()
        val firstTimestamp =
            get()?.firstTimestamp ?: DATE.getFixedDayBegin()
        LOG.D(
            "NewUserTaskManager",
            "firstTimestamp : ${firstTimestamp}, lastTimestamp : ${lastTimestamp}"
        )
        val saveBean = NewUserTaskInfo(lastTimestamp, firstTimestamp)
        MMKV.mmkvWithID(MMKV_CONFIG_NAME, 0).encode(TASK_NAME, saveBean)
    }

    private fun getData() {
        // The request is made only when the usr URL parameter and the account name are both
        // non-empty. Otherwise nothing happens and isSuccess keeps its old value.
        if (!TextUtils.isEmpty(http().getUrlParam("usr"))) {
            if (account().getName().length != 0) {
                newUserTaskVm.getData(success = {
                    val newUserTaskInfo = newUserTaskVm.newUserTaskInfo
                    if (newUserTaskInfo != null) {
                        // This uses the read-only check, so fetching does not consume the day's
                        // showing. A null newUserTaskInfo leaves isSuccess unchanged and notifies
                        // nobody.
                        if (canNewUserTaskShow()) {
                            isSuccess = 1
                            LOG.W(
                                "NewUserTaskManager",
                                "数据请求成功，进行回调 show $newUserTaskListener"
                            )
                            newUserTaskListener?.show(newUserTaskInfo)
                        } else {
                            isSuccess = 2
                            LOG.E(
                                "NewUserTaskManager",
                                "数据请求成功，进行回调 notShow $newUserTaskListener"
                            )
                            newUserTaskListener?.notShow()
                        }
                    }
                }, failed = {
                    isSuccess = 2
                    newUserTaskListener?.notShow()
                })
            }
        }
    }

    /**
     * Returns false if the record's last day is today, or if DATE.betweenDay gives 0 between the
     * first saved day and today. Otherwise it returns true, including when there is no record. For
     * example, first D, last D+1 and today D+3 gives true.
     */
    fun canNewUserTaskShow(): Boolean {
        val newUserTaskInfo = get()
        if (newUserTaskInfo == null) {
            return true
        } else {
            val today = DATE.getFixedDayBegin()
            if (newUserTaskInfo.lastTimestamp == today) {
                return false
            } else {
                val between = DATE.betweenDay(
                    Date(newUserTaskInfo.firstTimestamp),
                    Date(today)
                )
                if (between == 0) {
                    return false
                }
                LOG.D("NewUserTaskManager", "between : $between")
                return true
            }
        }
    }

    //新人任务今日是否可以弹出，一天最多一次
    fun canShow(): Boolean {
        // This is set even when the result is false, which stops later onResume calls from
        // fetching.
        hasShowed = true
        val newUserTaskInfo = get()
        if (newUserTaskInfo == null) {
            save()
            return true
        } else {
            val today = DATE.getFixedDayBegin()
            LOG.D(
                "NewUserTaskManager",
                "firstTimestamp : ${newUserTaskInfo.firstTimestamp}, lastTimestamp : ${newUserTaskInfo.lastTimestamp}" +
                        " ,today : ${today}"
            )
            if (newUserTaskInfo.lastTimestamp == today) {
                return false
            } else {
                val between = DATE.betweenDay(
                    Date(newUserTaskInfo.firstTimestamp),
                    Date(today)
                )
                if (between == 0) {
                    return false
                }
                LOG.D("NewUserTaskManager", "between : $between")
                // Saving sets lastTimestamp to today, so a second call on the same day returns
                // false.
                save()
                return true
            }
        }
    }

    /**
     * 回调监听的 done，并尝试显示后续弹窗
     */
    fun done() {
        // Once this popup is finished, the small-amount and recommend-play popups get their turn.
        newUserTaskListener?.done()
        SmallAmountNotifyManager.tryShow()
        RecommendPlayPopManager.tryShowPop()
    }


    fun setShowDelay(delay: Boolean) {
        LOG.D(
            "NewUserTaskManager",
            "setShowDelay : $delay, toufangRequestStatus: $toufangRequestStatus" +
                    "}, isSoftUpdatePopDone${PopManager.isSoftUpdatePopDone()}"
        )
        // Nothing changes unless the status was moved away from 1 and the soft-update popup is
        // done. With delay true, only isDelay is updated and the rest is left to onResume.
        if (toufangRequestStatus != 1 && PopManager.isSoftUpdatePopDone()) {
            toufangRequestStatus = 1
            isDelay = delay
            if (!delay) {
                // The check compares class names as strings. Any other top activity skips the
                // request and goes straight to done.
                if ("com.torbedor.app.shortvideo.main.MainActivity" == ActivityStack.getInstance().topActivity.javaClass.name) {
                    getData()
                } else {
                    done()
                }
            }
        }
    }

    fun setToufangRequestStatus(status: Int) {
        toufangRequestStatus = status
    }

    /**
     * 非访客模式且软更新弹窗结束后，按条件请求新人任务数据或直接 done
     */
    fun onResume() {
        // A missing provider, or one that is not an IMainProvider, yields null, and null != true,
        // so it counts as not being visitor mode.
        val mainProvider = Router.getInstance().getProvider("/main/main/main/") as? IMainProvider
        if (mainProvider?.isVisitorMode() != true && PopManager.isSoftUpdatePopDone()) {
            LOG.D(
                "NewUserTaskManager",
                "isHasOpenTF : ${isResolveTF}, isDelay: ${isDelay}, toufangRequestStatus: $toufangRequestStatus, hasShowed : $hasShowed"
            )
            //判断当前是MainActivity ，才可以出现新手任务
            if (isResolveTF && toufangRequestStatus == 1 && !hasShowed
                && "com.torbedor.app.shortvideo.main.MainActivity" == ActivityStack.getInstance().topActivity.javaClass.name
            ) {
                // getData runs only when isResolveTF is set, the status is 1, canShow has not run
                // yet and MainActivity is on top. Every other case falls through to done.
                getData()
                return
            }
            done()
            return
        }
        // In visitor mode, or before the soft-update popup is done, neither getData nor done is
        // called.
        LOG.D("NewUserTaskManager", "setShowDelay 当前是访客模式 或者 isSoftUpdatePopDone：${PopManager.isSoftUpdatePopDone()}")
    }

    fun setListener(listener: NewUserTaskListener) {
        this.newUserTaskListener = listener
        LOG.D(
            "NewUserTaskManager",
            "开始 setListener : $listener newUserTaskBean :" +
                    "${newUserTaskVm.newUserTaskInfo}" +
                    " isSuccess:${isSuccess}"
        )

        // A result that arrived before this listener was set is delivered now. With isSuccess 1
        // but no cached data, nothing is sent.
        when (isSuccess) {
            1 -> {
                val newUserTask = newUserTaskVm.newUserTaskInfo
                newUserTask?.let { newUserTaskListener?.show(it) }
            }
            2 -> {
                newUserTaskListener?.notShow()
            }
        }
    }


    /**
     * show receives the fetched bean, notShow reports a failed request or a showing that is not
     * allowed, and done is forwarded from done().
     */
    interface NewUserTaskListener {
        fun show(newUserTaskBean: NewUserTaskBean)
        fun notShow()
        fun done()
    }

    /**
     * Only onResume reads this flag to gate the fetch; setShowDelay does not check it.
     */
    fun setHasResolveTF(isResolve: Boolean) {
        isResolveTF = isResolve
    }

    fun getResolveTF(): Boolean {
        return isResolveTF
    }

}
