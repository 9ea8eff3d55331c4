/*
 * Checks a server for a newer app version, decides whether to show an update dialog, then
 * downloads the APK and hands it to the system installer. A check starts in requestSoftUpdate and
 * continues on an IO coroutine. showUpdateDialog applies per-day and per-cycle show limits stored
 * in SPHelperTemp, builds the dialog and queues it with DialogPriorityManager. The dialog button
 * leads to startDownload, which tries DownloadManager first and falls back to an HTTP download
 * with retries and a progress notification. Both paths end in install, and failures go through
 * handleInstallFailure and cleanupFailedDownload. All shared state lives in this singleton
 * (download state, type and id, the isDownloading lock, the dialog and the polling job), and the
 * system download id is persisted under SP_DOWNLOAD_ID so a later dialog can reattach to a
 * running, paused or finished task.
 */
package com.torbedor.eva.mine.ui.softupdate

import android.animation.ValueAnimator
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner

import com.torbedor.app.net.api.HttpException
import com.torbedor.app.net.api.download
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpFetcher
import com.torbedor.app.track.ITrackable
import com.torbedor.app.track.putIfAbsent
import com.torbedor.base.notify.NotificationType
import com.torbedor.base.notify.NotificationUtil
import com.torbedor.base.pop.DialogPriorityManager
import com.torbedor.base.pop.PopManager
import com.torbedor.base.utils.MarketUtils
import com.torbedor.eva.mine.entity.SoftUpdateBean
import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.mine.ui.softupdate.widget.ProgressTextView
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.ui.dialog.ZYDialog
import com.torbedor.utils.APPUtil
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.DATE
import com.torbedor.utils.FILE
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.PATH
import com.torbedor.utils.SDCARD
import com.torbedor.utils.STR
import com.torbedor.utils.ToastUtil
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.utils.livedatabus.LiveDataBus

import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 应用内软件更新工具类
 *
 * 功能：
 * 1. 请求更新信息并按频控展示升级弹窗
 * 2. 优先使用系统 DownloadManager 下载，失败时改用自定义下载
 * 3. 自定义下载支持3次重试，重试间隔2s/4s，并通过 Notification 展示进度
 * 4. 下载完成后校验并触发安装
 */
object SoftUpdate {
    // --- 常量定义 ---
    const val TAG = "SoftUpdate"
    /**
     * Every notify and cancel of the custom-download notification uses this one id, so each
     * progress update replaces the previous notification instead of stacking a new one.
     */
    private const val NOTIFICATION_ID = 1101
    private const val NOTIFICATION_CHANNEL_ID = "app_update_channel"
    /**
     * Persisted DownloadManager id of the last system download. A value of 0 or less means there
     * is none, and synchronizeWithDownloadManager returns early in that case.
     */
    const val SP_DOWNLOAD_ID = "sp_download_id"
    /**
     * The version_code is appended to this prefix. The stored value is the epoch millis of the
     * first time that version's dialog passed the frequency checks, and it is the start point for
     * counting pop_cycle days.
     */
    const val SP_KEY_SHOW_UPDATE_TIME_ = "sp_key_show_update_time_"
    /**
     * The current DATE.currDate() is appended to this prefix. The stored value counts how many
     * times the dialog was allowed that day and is compared against max_pop_limit.
     */
    const val SP_KEY_SHOW_UPDATE_DATE_ = "sp_key_show_update_date_"
    // --- 状态枚举 ---
    internal enum class UpdateUIStatus { DOWNLOADING, SUCCESS, FAILED } // UI状态
    /**
     * PAUSED is only entered from a DownloadManager status. SUCCESS makes the dialog button
     * install the file instead of starting a download.
     */
    internal enum class DownloadState { IDLE, DOWNLOADING, PAUSED, SUCCESS, FAILED } // 下载任务状态
    /**
     * SYSTEM means progress comes from polling DownloadManager. CUSTOM means it comes from the
     * HTTP callback. NONE is the reset value.
     */
    internal enum class DownloadType { NONE, SYSTEM, CUSTOM } // 下载方式
    /**
     * handleInstallFailure reacts to FAILURE_FILE_SYSTEM by cleaning up and downloading again. It
     * reacts to FAILURE_SYSTEM_COMPONENT by cleaning up and showing a toast.
     */
    internal enum class InstallResult { SUCCESS, FAILURE_FILE_SYSTEM, FAILURE_SYSTEM_COMPONENT } // 安装结果

    // --- 成员变量 ---
    val path = "/usercenter/upgrade/popup_info"
    /**
     * Tracking context, overwritten on every requestSoftUpdate call and read by clickTrack and
     * showTrack. The page fields may be null, in which case those keys are left out of the event.
     */
    private var mViewTrack: ITrackable? = null
    private var mPageType: String? = null
    private var mPageName: String? = null
    /**
     * Lock against starting a second download. startDownload sets it, and it is cleared when a
     * download finishes, fails or never actually starts. startDownload checks it together with
     * currentDownloadState.
     */
    internal val isDownloading = AtomicBoolean(false)
    /**
     * The compareAndSet in requestSoftUpdate lets only one caller through while this flag is true,
     * even when isCheck bypasses the other guards.
     */
    internal val isRequesting = AtomicBoolean(false) // 检查更新请求的标志位

    /**
     * The bean of the dialog shown most recently. prepareForDownload, restartDownload,
     * handleInstallFailure and the file-name fallback all read the URL, file name and version from
     * it.
     */
    private var currentUpdateBean: SoftUpdateBean? = null

    // 下载状态
    internal var currentDownloadState: DownloadState = DownloadState.IDLE
    internal var currentDownloadType: DownloadType = DownloadType.NONE
    /**
     * Stays -1 for custom downloads and after a reset. Code that talks to DownloadManager skips
     * ids of 0 or less.
     */
    internal var currentDownloadId: Long = -1L
    /**
     * Kept so the next progress update, or a reset, can cancel a running animation before another
     * one starts on the same bar.
     */
    private var currentProgressAnimator: ValueAnimator? = null

    /**
     * The single dialog instance. isUpdateDialogIsShowing and updateDialogUI both read it, and the
     * close button sets it back to null after dismissing.
     */
    internal var dialog: ZYDialog? = null
    /**
     * Coroutine that polls a system download. It is cancelled before a new poller starts and on
     * every reset, so at most one poller is tracked here.
     */
    private var progressJob: Job? = null

    /**
     * Sends a click_window event only when a trackable has been set. The content argument is the
     * label of the button that was tapped.
     */
    private fun clickTrack(content: String) {
        mViewTrack?.let {
            val extra = JSONObject().apply {
                putIfAbsent("window_name", "版本升级")
                putIfAbsent("content", content)
                mPageName?.let { name -> putIfAbsent("page", name) }
                mPageType?.let { type -> putIfAbsent("page_type", type) }
            }
            TrackUtils.track(it, "click_window", extra)
        }
    }

    /**
     * Marks the update pop as done and runs onComplete, but only while PopManager still allows the
     * pop and no update dialog is on screen. In either of the other cases it returns without
     * calling onComplete.
     */
    internal fun done(from: String, onComplete: (() -> Unit)?) {
        LOG.I(TAG, "done:$from")
        if (!PopManager.canShowSoftUpdatePop()) {
            LOG.I(TAG, "!canShowSoftUpdatePop done")
            return
        }
        if (isUpdateDialogIsShowing()) {
            LOG.I(TAG, "升级弹窗正在展示 done")
            return
        }
        PopManager.setSoftUpdatePopDone(true)
        onComplete?.invoke()
    }

    /**
     * True only when a dialog exists and reports isShowing. A dialog that is null or has been
     * dismissed counts as not showing.
     */
    fun isUpdateDialogIsShowing(): Boolean {
        return dialog?.isShowing == true
    }

    /**
     * Sends a pop_window event when the dialog appears. is_storeupgrade_btn records whether the
     * app-store button was visible.
     */
    private fun showTrack(isShowAppStore: Boolean) {
        mViewTrack?.let {
            val extra = JSONObject().apply {
                putIfAbsent("window_name", "版本升级")
                putIfAbsent("is_storeupgrade_btn", isShowAppStore)
                mPageName?.let { pageName -> putIfAbsent("page", pageName) }
                mPageType?.let { type -> putIfAbsent("page_type", type) }
            }
            TrackUtils.track(it, "pop_window", extra)
        }
    }

    /**
     * Routine check: the done flag and the download state guards both apply, and there is no
     * completion callback.
     */
    fun requestSoftUpdate(viewTrack: ITrackable) {
        requestSoftUpdate(viewTrack, false, null)
    }

    /**
     * 请求软件更新，包含完整的防抖动设置。
     * @param isCheck 是否忽略"SoftUpdatePopDone"的标志位。
     * @param onComplete 本次检查结束（无更新、失败、弹窗关闭或4秒超时）后的回调，只执行一次。
     */
    fun requestSoftUpdate(
        viewTrack: ITrackable,
        isCheck: Boolean,
        onComplete: (() -> Unit)?,
        pageName: String? = null,
        pageType: String? = null
    ) {
        // These are stored before the guards run, so a call that returns early still replaces the
        // tracking context used by later clicks.
        mViewTrack = viewTrack
        mPageName = pageName
        mPageType = pageType

        // isCheck skips this guard and the next one. The isRequesting guard below still applies
        // either way.
        if (!isCheck && PopManager.isSoftUpdatePopDone()) {
            LOG.D(TAG, "SoftUpdatePopDone return")
            return
        }

        // A routine check is also skipped while a dialog is on screen or while the download state
        // is anything but IDLE, which includes PAUSED, SUCCESS and FAILED.
        if (!isCheck && (isUpdateDialogIsShowing() || currentDownloadState != DownloadState.IDLE)) {
            LOG.D(TAG, "currentDownloadState != DownloadState.IDLE return")
            return
        }

        // Only the caller that flips false to true continues, so concurrent checks collapse into a
        // single request.
        if (!isRequesting.compareAndSet(false, true)) {
            LOG.D(TAG, "Update check is already in progress.")
            return
        }
        LOG.D(TAG, "requestSoftUpdate")

        // 完成回调只执行一次：请求、弹窗关闭与4秒超时都可能触发
        val completeOnce = CompleteOnce(AtomicBoolean(false), onComplete)
        // Full endpoint: the HTTP host path followed by the popup_info path above.
        val url = http().getHostPath() + path
        // The request runs on GlobalScope with the IO dispatcher, so it is not cancelled when the
        // calling screen goes away.
        GlobalScope.launch(Dispatchers.IO) {
            requestSoftUpdateDelay(url, isCheck, completeOnce)
        }
    }

    /** 请求更新信息：有新版本时展示更新弹窗，否则结束本次检查（见 fetchSoftUpdate）。 */
    internal suspend fun requestSoftUpdateRun(url: String, isCheck: Boolean, completeOnce: () -> Unit) {
        // fetchSoftUpdate performs the request and, as described above, either shows the dialog or
        // ends the check.
        fetchSoftUpdate(url, isCheck, completeOnce)
    }

    /**
     * Has three outcomes: request now when the priority manager allows a soft-update dialog, defer
     * until the small-amount notice closes, or return doing nothing. onComplete is not called on
     * that last path.
     */
    fun checkUpdateOnLaunchWithCallback(viewTrack: ITrackable, onComplete: () -> Unit) {
        LOG.D(TAG, "checkUpdateOnLaunchWithRetry")
        // 仅当可以展示升级弹窗时才进行网络请求。
        if (DialogPriorityManager.canShow(DialogPriorityManager.DialogType.SOFT_UPDATE)) {
            requestSoftUpdate(viewTrack, false, onComplete, null, null)
            return
        }

        if (PopManager.isSmallAmountNotifyShowing()) {
            // 小额提醒弹窗正在显示时，注册进优先级管理器，待其关闭后再检查。
            val updateCheckToPerform = {
                checkUpdateOnLaunchWithCallback(viewTrack, onComplete)
            }
            // The deferred lambda runs this whole method again, so the dialog priority is
            // re-evaluated at the time the notice closes.
            DialogPriorityManager.registerPendingAfterSmallAmountClosed(updateCheckToPerform)
            return
        }
    }


    /**
     * 展示更新弹窗。
     * @param onComplete 弹窗关闭或不展示时的回调。
     */
    internal fun showUpdateDialog(
        softUpdateBean: SoftUpdateBean,
        isCheck: Boolean,
        onComplete: (() -> Unit)?
    ): Boolean {
        // Stored first, so the download and install paths use this bean even when the frequency
        // checks below stop the dialog from being shown.
        currentUpdateBean = softUpdateBean
        val ctx = ActivityStack.getInstance().topActivity

        // 当前不是自定义下载时，才同步系统下载的状态
        if (currentDownloadType != DownloadType.CUSTOM) {
            // Re-reads the persisted system download. This may set the state to DOWNLOADING,
            // PAUSED or SUCCESS, start an install, or clear a stale id before the UI is chosen.
            synchronizeWithDownloadManager(ctx)
        }

        // Re-attaches a poller when the state says DOWNLOADING but no poll job is active, for
        // example after the sync above restored the state. Custom downloads report progress
        // through their own callback and are skipped.
        if (currentDownloadState == DownloadState.DOWNLOADING && progressJob?.isActive != true) {
            if (currentDownloadType != DownloadType.CUSTOM) {
                progressJob?.cancel()
                progressJob = GlobalScope.launch {
                    monitorSystemDownloadProgress(ctx, currentDownloadId)
                }
            }
        } // 不在强制更新弹窗做弹窗频控
        // Forced updates skip every frequency check, and isCheck skips them as well.
        if (!softUpdateBean.force) { // 不是强制更新检查频控
            if (!isCheck) {
                // Number of times the dialog was allowed today. It defaults to 0 on the first
                // check of a day.
                val showTimes =
                    SPHelperTemp.getInstance()
                        .getInt(SP_KEY_SHOW_UPDATE_DATE_ + DATE.currDate(), 0)
                LOG.D(
                    TAG,
                    "showUpdateDialog times $showTimes ${softUpdateBean.max_pop_limit}, dialog.isShowing  : ${isUpdateDialogIsShowing()}"
                )
                // The first-show time for this version_code, or 0 if this version has never been
                // shown.
                val showTime =
                    SPHelperTemp.getInstance().getLong(SP_KEY_SHOW_UPDATE_TIME_ + softUpdateBean.version_code, 0)
                // The daily cap is checked first. For example, with max_pop_limit 2 and two shows
                // already today, the method returns false.
                if (showTimes >= softUpdateBean.max_pop_limit || isUpdateDialogIsShowing()) {
                    return false
                }
                // Cycle rule, worked example: the first show was on day 1 and now is day 3, so
                // daysBetween gives 2, plus 1 makes 3. The dialog shows only if pop_cycle, such as
                // "1,3,7", contains "3". Note that pop_cycle values are matched as exact strings.
                if (showTime > 0) {
                    //循环投放时间周期是否包括当前时间
                    val cycles = softUpdateBean.pop_cycle.split(",")
                    LOG.D(TAG, "showUpdateDialog cycles $cycles")
                    val days = daysBetween(showTime, System.currentTimeMillis()) + 1
                    LOG.D(TAG, "showUpdateDialog betweenDay $days")
                    if (!cycles.contains(days.toString())) {
                        LOG.D(TAG, "showUpdateDialog return")
                        return false

                    }
                }
                // 首次展示更新弹窗时记录弹窗时间
                if (showTime == 0L) {
                    // Only the first show of a version records its time, so later cycle days are
                    // always counted from that first day.
                    SPHelperTemp.getInstance()
                        .setLong(
                            SP_KEY_SHOW_UPDATE_TIME_ + softUpdateBean.version_code,
                            System.currentTimeMillis()
                        )
                }
                // The counter is incremented here, before DialogPriorityManager has actually shown
                // the dialog.
                SPHelperTemp.getInstance().setInt(SP_KEY_SHOW_UPDATE_DATE_ + DATE.currDate(), showTimes + 1)
            }

        }

        // Inflated with no parent view. The ZYDialog below attaches it through setContent.
        val dialogView =
            LayoutInflater.from(ctx).inflate(R.layout.dialog_soft_update, null)
        val updateContent = dialogView.findViewById<TextView>(R.id.tv_update_content)
        val iv_top = dialogView.findViewById<ImageView>(R.id.iv_top)
        val updateNow = dialogView.findViewById<ProgressTextView>(R.id.tv_update_now)
        val updateProgress = dialogView.findViewById<ProgressBar>(R.id.progress_bar_update)
        val tv_update_market = dialogView.findViewById<TextView>(R.id.tv_update_market)
        val iv_close = dialogView.findViewById<ImageView>(R.id.iv_close)

        // 根据当前的下载状态(currentDownloadState)，决定按钮和进度条的初始显示
        when (currentDownloadState) {
            // For system downloads, the real progress is read from DownloadManager. Custom
            // downloads keep no readable progress, so their button is drawn full until the next
            // callback.
            DownloadState.DOWNLOADING -> if (currentDownloadType == DownloadType.SYSTEM) {
                val progress = getDownloadProgress(ctx, currentDownloadId)
                updateProgress.progress = progress
                updateNow.text = ctx.getString(R.string.update_downloading_progress, progress)
                updateNow.setProgress(progress)
            } else {
                updateNow.setProgress(100)
            }

            // PAUSED shows the progress already reached and a continue label. Tapping it goes
            // through the resume path below.
            DownloadState.PAUSED -> {
                val progress = getDownloadProgress(ctx, currentDownloadId)
                updateProgress.progress = progress
                updateNow.text = ctx.getString(R.string.update_continue_download)
                updateNow.setProgress(progress)
            }

            // The download is finished, so the button is drawn full and labelled for installing.
            DownloadState.SUCCESS -> {
                updateProgress.progress = 100
                updateNow.text = ctx.getString(R.string.install_now)
                updateNow.setProgress(100)
            }

            else -> { // IDLE, FAILED
                // IDLE and FAILED draw the button full and keep the layout's default label.
                updateNow.setProgress(100)
            }
        }

        updateContent.text = softUpdateBean.updateContent

        // Forced updates hide the close button. The dialog is also not cancelable, so a forced
        // dialog cannot be dismissed by the user.
        if (softUpdateBean.force) {
            iv_close.visibility = View.GONE
        } else {
            iv_close.visibility = View.VISIBLE
        }
        // Only app_store_ready equal to 2 shows the market button. Every other value hides it.
        tv_update_market.visibility =
            if (softUpdateBean.app_store_ready == 2) View.VISIBLE else View.GONE
        // Sets the bean again before delegating to UpdateDialogButtonClick, so a click always acts
        // on the bean this dialog was built from.
        val onButtonClick = {
            currentUpdateBean = softUpdateBean
            UpdateDialogButtonClick(softUpdateBean).invoke()
        }

        // The download state is read when the button is tapped, not when the dialog was built, so
        // the same button can start, resume or install.
        updateNow.setOnClickListener {
            clickTrack(ContextUtils.getContext().getString(R.string.update_now))
            when (currentDownloadState) {
                // This calls the package-level resumeSystemDownload through its qualified name,
                // not the private member function of the same name in this object.
                DownloadState.PAUSED -> { // 先尝试恢复系统下载，不行再重新下载
                    GlobalScope.launch(Dispatchers.Main) {
                        com.torbedor.eva.mine.ui.softupdate.resumeSystemDownload(ctx)
                    }
                }

                DownloadState.DOWNLOADING -> { // 如果正在下载，点击只提示
                    ToastUtil.centerShow(ContextUtils.getContext().getString(R.string.update_task_running))
                }

                // Rebuilds the same file name that prepareForDownload uses. For example, file_name
                // "app.apk" with version_code 120 becomes "app_v120.apk" in the iDown folder.
                DownloadState.SUCCESS -> { // 如果已完成，直接尝试安装
                    currentUpdateBean?.let { bean ->
                        val apkFileName =
                            bean.file_name.removeSuffix(".apk") + "_v${bean.version_code}.apk"
                        val localPath = getApkFilePath(ctx, apkFileName)
                        val result = install(ctx, localPath, true)
                        if (result != InstallResult.SUCCESS) {
                            handleInstallFailure(ctx, result, currentDownloadId, localPath)
                        }
                    }
                }

                // On IDLE or FAILED, a fresh download starts through startDownload, whose guards
                // drop duplicate taps.
                DownloadState.IDLE, DownloadState.FAILED -> { // 如果是空闲或失败状态，开始新下载
                    onButtonClick()
                    // Only forced updates snap the bar to 0 right away. Non-forced dialogs wait
                    // for the first progress report.
                    if (softUpdateBean.force) { // 强制更新才设置进度为0
                        updateDialogUI(ctx, UpdateUIStatus.DOWNLOADING, 0, false)
                    }
                    startDownload(ctx, softUpdateBean.update_url, softUpdateBean.file_name, softUpdateBean.force)
                }
            }
        }

        tv_update_market.setOnClickListener {
            clickTrack(tv_update_market.text.toString())
            MarketUtils.jumpToMarket(ctx)
        }
        // Dismissing runs the dismiss listener below, which notifies the priority manager and then
        // calls done.
        iv_close.setOnClickListener {
            clickTrack("关闭")
            if (isUpdateDialogIsShowing()) {
                dialog?.dismiss()
                dialog = null
            }
        }

        // The top activity is read again here and owns the dialog. The listener and the priority
        // manager are both handed this same activity.
        val softActivity=ActivityStack.getInstance().topActivity
        LOG.D(TAG,"soft update activity $softActivity")
        // Touching outside the dialog or pressing back does nothing. Only the close button or code
        // can dismiss it.
        dialog = ZYDialog.newDialog(softActivity)
            .setCanceledOnTouchOutside(false)
            .setBackgroundResource(R.color.color_transparent)
            .setCancelable(false)
            .setContent(dialogView)
            .setGravity(Gravity.BOTTOM)
            .create().apply {
                // Marks the update dialog as showing in DialogPriorityManager and records the show
                // event. The LiveDataBus "show" message is posted only when the host activity is a
                // LifecycleOwner.
                setOnShowListener {
                    DialogPriorityManager.setSoftUpdateShowing(true, softActivity)
                    showTrack(tv_update_market.visibility == View.VISIBLE)
                    if (softActivity is LifecycleOwner) {
                        LiveDataBus.get().with("soft_update_dialog", String::class.java).setValue("show")
                    }
                }
                // Dismiss order: release the priority slot, broadcast "dismiss", then call done,
                // which may run onComplete.
                setOnDismissListener { 
                    DialogPriorityManager.onDialogDismissed(DialogPriorityManager.DialogType.SOFT_UPDATE)
                    if (softActivity is LifecycleOwner) {
                        LiveDataBus.get().with("soft_update_dialog", String::class.java).setValue("dismiss")
                    }
                    done("dismiss", onComplete) 
                }
            }

        // 需要展示自动更新弹窗时，通知优先级管理器排队展示
        if (!dialog!!.isShowing) {
            // The dialog is not shown directly. DialogPriorityManager runs this lambda when it is
            // the dialog's turn, and the lambda returns true.
            DialogPriorityManager.tryShow(DialogPriorityManager.DialogType.SOFT_UPDATE, softActivity) {
                // 轮到展示时，由优先级管理器回调展示弹窗
                dialog?.show()
                true
            }
            // True means the dialog was handed to the priority queue. False means a frequency
            // check or an already-visible dialog blocked it.
            return true
        }
        return false
    }

    /**
     * 开始下载APK文件，优先使用系统下载，失败时改用自定义下载。
     */
    private fun startDownload(
        ctx: Activity?,
        downloadUrl: String,
        fileName: String,
        force: Boolean
    ) {
        // 防抖：防止重复触发下载任务。如果已有任务在执行，则直接忽略。
        if (isDownloading.get() || currentDownloadState == DownloadState.DOWNLOADING) {
            // The isDownloading lock or a DOWNLOADING state means a download is already in
            // progress, so repeated taps do nothing.
            return
        }

        // 任务开始，彻底重置所有相关状态，为新任务做准备。
        resetDownloadState()
        // The lock is taken after the reset, so the reset cannot undo it. At the end of this
        // method the lock is released again unless the state became DOWNLOADING.
        isDownloading.set(true)

        // Any exception thrown while preparing or enqueueing the system download switches to the
        // custom HTTP download.
        try {
            startSystemDownload(ctx, downloadUrl, fileName, force)
        } catch (e: Exception) {
            LOG.E(TAG, "System download failed, falling back to custom download.", e)
            // The custom path also returns without a download when there is no activity or an
            // existing valid APK is installed instead. In that case the state stays
            // non-DOWNLOADING and the lock is released.
            startCustomDownload(ctx, downloadUrl, fileName, force)
        }
        // 没有开始下载（无页面，或已有的有效安装包已直接安装）时解锁，以便再次点击更新。
        if (currentDownloadState != DownloadState.DOWNLOADING) isDownloading.set(false)
    }

    /**
     * 带重试的下载：最多尝试3次，失败后依次等待 2s、4s 再重试。
     */
    @Throws(HttpException::class)
    internal suspend fun downloadWithRetries(
        downloadUrl: String,
        file: File,
        callback: (Long, Long) -> Unit
    ): File? {
        // Worked example: attempt 1 fails and waits 2000 ms, attempt 2 fails and waits 4000 ms,
        // attempt 3 fails and its exception is rethrown to the caller.
        val maxRetries = 3
        var attempt = 0
        var retryDelay = 2000L
        while (attempt < maxRetries) {
            try {
                // The third argument true is passed through to download unchanged. The callback
                // receives bytes read and the total content length.
                return httpFetcher().download(downloadUrl, file, true, callback)
            } catch (e: CancellationException) {
                // Cancellation is rethrown without retrying, so cancelling the coroutine stops the
                // download immediately.
                throw e
            } catch (e: Exception) {
                attempt++
                LOG.E(TAG, "Download attempt $attempt failed.", e)
                if (attempt >= maxRetries) {
                    throw e
                }
                delay(retryDelay)
                retryDelay *= 2
            }
        }
        return null
    }

    /**
     * 为新下载任务准备环境，包括文件路径生成和检查设备上已存在的有效安装包。
     * @return 如果可以继续下载，返回包含目标File和文件名的对象；
     *         如果文件已存在且有效（立即安装），则返回null。
     */
    private fun prepareForDownload(context: Context): DownloadPreparationResult? {
        // Without a bean, this returns null, and both download starters return without
        // downloading.
        val bean = currentUpdateBean ?: return null
        // Wrapping the name in File(...).name drops any directory part from file_name, so the APK
        // always lands directly in the iDown folder.
        val apkFileName = File(bean.file_name.removeSuffix(".apk") + "_v${bean.version_code}.apk").name
        // This is the same directory that getApkFilePath builds, so install and cleanup find the
        // file at the path chosen here.
        val dir = SDCARD.getAndroidFile(context).absolutePath + "/" + PATH.FOLDER_NAME + "/iDown/"
        FILE.createDir(dir)
        val apkPath = dir + apkFileName
        val apkFile = File(apkPath)

        // **核心缓存检查逻辑**
        if (apkFile.exists()) {
            // An existing file is reused only if PackageManager can parse it. Otherwise it is
            // treated as a partial leftover.
            if (isLocalApkValidByPM(context, apkPath)) {
                LOG.D(TAG, "Valid existing APK found. Installing.")
                val result = install(context, apkPath, true)
                if (result != InstallResult.SUCCESS) {
                    LOG.W(TAG, "Prep: Installation of a supposedly valid local APK failed. Cleaning up.")
                    handleInstallFailure(context, result, -1L, apkPath)
                }
                // Returning null tells the caller the file was already installed or cleaned up, so
                // no download should start.
                return null // 文件已处理（安装或清理），不需要继续下载
            } else {
                // 缓存文件无效（例如下载中断），删除它。
                LOG.W(TAG, "Invalid existing APK found. Deleting it.")
                // Removing the invalid file lets the new download write to the same path.
                apkFile.delete()
                // 继续执行，以在其位置创建新下载。
            }
        }
        // The target file together with its bare file name.
        return DownloadPreparationResult(apkFile, apkFileName)
    }

    /**
     * 封装了启动带进度通知的自定义下载的全部逻辑，包括通知和UI管理。
     */
    private fun startCustomDownload(
        ctx: Activity?,
        downloadUrl: String,
        fileName: String,
        force: Boolean
    ) {
        // With no activity, there is no context for notifications or the installer, so nothing
        // starts.
        if (ctx == null) {
            return
        }

        // May install an existing valid APK and return null, in which case no HTTP request is
        // made.
        val preparationResult = prepareForDownload(ctx)
        // 如果prepareForDownload返回null，说明文件已处理完毕，直接返回。
        if (preparationResult == null) {
            return
        }
        val apkFile = preparationResult.apkFile

        // The state is set before the coroutine launches, so taps arriving during the download see
        // DOWNLOADING and only get a toast.
        currentDownloadState = DownloadState.DOWNLOADING
        currentDownloadType = DownloadType.CUSTOM
        ToastUtil.centerShow(ctx.getString(R.string.soft_update_download_tip))

        // **通知栏逻辑 (仅限自定义下载)**
        val notificationManager = NotificationManagerCompat.from(ctx)
        // Captured from inside the NotificationUtil lambda so the progress, success and failure
        // updates can modify the same notification.
        var builder: NotificationCompat.Builder? = null

        NotificationUtil.show(NotificationType.APP_UPDATE) {
            NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_msg_notify)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.update_downloading_tip))
                .setProgress(100, 0, false)
                // 指定大图标，这会显示在通知的左侧
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        ctx.resources, R.drawable.icon_msg_notify
                    )
                )
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true) // 关键：确保更新时不会重复提示
                .also { builder = it }
        }

        // Last percent that was posted to the UI. Example: with a contentLength of 2,000,000,
        // every bytesRead from 1,000,000 to 1,019,999 maps to 50, and only the first of those
        // callbacks posts an update.
        var lastProgress = -1
        // The download runs on IO. The callback runs there too, and each UI change is posted to
        // Main.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Percent is computed with integer math, multiplying by 100 before dividing. An
                // unknown length (0 or less) yields -1.
                downloadWithRetries(downloadUrl, apkFile) { bytesRead, contentLength ->
                    val progress = if (contentLength > 0) {
                        ((bytesRead * 100) / contentLength).toInt()
                    } else {
                        // 文件大小未知，显示为 indeterminate
                        -1
                    }

                    // 仅当进度变化时，才更新弹窗与通知
                    if (progress != lastProgress) {
                        lastProgress = progress
                        // Each changed percent launches its own Main coroutine that updates the
                        // dialog and the notification.
                        GlobalScope.launch(Dispatchers.Main) {
                            // 更新悬浮弹窗UI（如果弹窗正在展示）
                            if (progress >= 0) updateDialogUI(ctx, UpdateUIStatus.DOWNLOADING, progress)
                            builder?.let { b ->
                                if (progress == -1) {
                                    // 文件大小未知，显示为 indeterminate
                                    b.setProgress(0, 0, true)
                                } else {
                                    b.setProgress(100, progress, false)
                                    b.setContentText(ctx.getString(R.string.update_downloading_progress,progress))
                                }
                                // Posting again with NOTIFICATION_ID replaces the visible
                                // notification. setOnlyAlertOnce keeps it silent.
                                notificationManager.notify(NOTIFICATION_ID, b.build())
                            }
                        }
                    }
                }
                // 下载成功
                GlobalScope.launch(Dispatchers.Main) {
                    // The state becomes SUCCESS on the main thread, before the completion
                    // notification and the install.
                    currentDownloadState = DownloadState.SUCCESS
                    builder?.let { b ->
                        b.setContentText(ctx.getString(R.string.update_notification_download_finished))
                            .setProgress(0, 0, false)
                            .setOngoing(false)
                            .setAutoCancel(true) // 允许用户在设备上点击并关闭它
                            .setLargeIcon(
                                BitmapFactory.decodeResource(
                                    ctx.resources,R.drawable.icon_msg_notify
                                )
                            )

                        // 先在通知栏显示最终的完成状态
                        notificationManager.notify(NOTIFICATION_ID, b.build())

                        // 执行安装
                        val installResult = install(ctx, apkFile.absolutePath, true)
                        // A failed install goes to handleInstallFailure with id -1, because the
                        // custom path has no DownloadManager task.
                        if (installResult != InstallResult.SUCCESS) {
                            handleInstallFailure(
                                ctx,
                                installResult,
                                -1L,
                                apkFile.absolutePath
                            ) // 自定义下载没有系统下载ID
                        }

                        // 安装流程完全结束后，移除通知
                        notificationManager.cancel(NOTIFICATION_ID)
                        // The lock is released only after the install attempt and the notification
                        // removal have run.
                        isDownloading.set(false) // **重要：解锁下载**
                    }
                }
            } catch (e: Exception) {
                // Reached after downloadWithRetries has used up its three attempts, or when any
                // other exception is thrown in this block.
                LOG.E(TAG, "Custom download failed", e)
                GlobalScope.launch(Dispatchers.Main) {
                    // cleanupFailedDownload ends with resetDownloadState, so the state set here
                    // ends up as IDLE.
                    currentDownloadState = DownloadState.FAILED
                    // Passing id -1 skips DownloadManager and the stored id. Only the partial file
                    // is deleted.
                    cleanupFailedDownload(
                        ctx,
                        -1L,
                        apkFile.absolutePath
                    ) // 自定义下载失败，清理本地文件
                    builder?.let { b ->
                        b.setContentText(ctx.getString(R.string.update_notification_download_failed))
                            .setProgress(0, 0, false)
                            .setOngoing(false)
                            .setAutoCancel(true)
                            .setLargeIcon(
                                BitmapFactory.decodeResource(
                                    ctx.resources, R.drawable.icon_msg_notify
                                )
                            )
                        // The failure text stays visible for 3 seconds. The delay suspends this
                        // Main coroutine without blocking the thread.
                        notificationManager.notify(NOTIFICATION_ID, b.build())
                        // 3秒后自动取消下载失败的通知，确保用户看到失败提示
                        delay(3000)
                        // After the delay, the notification is removed and a toast repeats the
                        // failure message.
                        notificationManager.cancel(NOTIFICATION_ID)
                        ToastUtil.centerShow(ctx.getString(R.string.update_notification_download_failed))
                        // Releasing the lock lets the user tap the update button again.
                        isDownloading.set(false) // **重要：解锁下载**
                    }
                }
            }


        }
    }
    /**
     * Holds the result of the download preparation check.
     * @param apkFile The File object for the download target.
     * @param uniqueFileName The unique name for the file.
     */
    private data class DownloadPreparationResult(val apkFile: File, val uniqueFileName: String)

    /**
     * 封装了启动系统下载的全部逻辑。异常会抛给调用方，由其改用自定义下载。
     */
    private fun startSystemDownload(
        ctx: Activity?,
        downloadUrl: String,
        fileName: String,
        force: Boolean
    ) {
        /**
         * Returning here leaves the state unchanged, so startDownload then releases the lock.
         */
        if (ctx == null) {
            return
        }
        /**
         * This is the same cache check as the custom path, so a valid existing APK is installed
         * instead of enqueued.
         */
        val preparationResult = prepareForDownload(ctx)
        // 如果prepareForDownload返回null，说明文件已处理完毕，直接返回。
        if (preparationResult == null) {
            return
        }
        val apkFile = preparationResult.apkFile

        /**
         * Uri.parse and enqueue exceptions are not caught here. They reach startDownload, which
         * switches to the custom download.
         */
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .apply {
                setTitle(ctx.getString(R.string.app_name))
                setDescription(ctx.getString(R.string.update_downloading_tip))
                // The system shows its own notification both while downloading and after
                // completion.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The download goes straight to the path prepareForDownload chose, the same path
                // getApkFilePath rebuilds later.
                setDestinationUri(Uri.fromFile(apkFile))
                setMimeType("application/vnd.android.package-archive")
                setVisibleInDownloadsUi(true)
            }

        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        /**
         * Returns the id used for all later DownloadManager queries and removals.
         */
        val downloadId = dm.enqueue(request)

        currentDownloadId = downloadId
        currentDownloadState = DownloadState.DOWNLOADING
        currentDownloadType = DownloadType.SYSTEM // 标记为系统下载
        /**
         * Persisting the id lets synchronizeWithDownloadManager reattach to this task the next
         * time the dialog opens.
         */
        SPHelperTemp.getInstance().setLong(SP_DOWNLOAD_ID, downloadId)

        // 启动进度查询Job
        progressJob?.cancel()
        /**
         * Any earlier poller was cancelled just above, so exactly one coroutine polls this id.
         */
        progressJob = GlobalScope.launch {
            monitorSystemDownloadProgress(ctx, downloadId)
        }
        ToastUtil.centerShow(ctx.getString(R.string.soft_update_download_tip))
    }

    /**
     * 每 0.5 秒查询一次系统下载任务，并据此更新弹窗、触发安装或清理。
     */
    internal suspend fun monitorSystemDownloadProgress(context: Context, downloadId: Long) {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        var isMonitoring = true
        // The loop ends on success, on failure or when the task disappears. Otherwise it polls
        // every 500 ms.
        while (isMonitoring) {
            val cursor = dm.query(query)
            // 在 finally 中关闭：清理失败的下载会取消本查询任务，withContext 返回时即抛出取消异常。
            try {
                // No row means the task was removed, so the else branch below treats it as a
                // failure.
                if (cursor != null && cursor.moveToFirst()) {
                    val status =
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    val bytesSoFar =
                        cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val totalBytes =
                        cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                    // State changes, UI updates and the install all happen on the main thread.
                    withContext(Dispatchers.Main) {
                        val progress =
                            if (totalBytes > 0) ((bytesSoFar * 100) / totalBytes).toInt() else 0
                        when (status) {
                            // Success releases the lock, shows the install label, and launches the
                            // installer on the downloaded file.
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                isMonitoring = false
                                currentDownloadState = DownloadState.SUCCESS
                                isDownloading.set(false)
                                updateDialogUI(context, UpdateUIStatus.SUCCESS)
                                // The name comes from the content resolver when possible.
                                // Otherwise it falls back to the name built from the bean.
                                val apkPath = getApkFilePath(context, getFileNameFromCursor(context, cursor))
                                val installResult = install(context, apkPath, true)
                                if (installResult != InstallResult.SUCCESS) {
                                    handleInstallFailure(context, installResult, downloadId, apkPath)
                                }
                            }

                            // The state is not set to FAILED here. cleanupFailedDownload removes
                            // the task, deletes the file and resets the state to IDLE.
                            DownloadManager.STATUS_FAILED -> {
                                isMonitoring = false
                                isDownloading.set(false)
                                updateDialogUI(context, UpdateUIStatus.FAILED)
                                cleanupFailedDownload(
                                    context,
                                    downloadId,
                                    getApkFilePath(context, getFileNameFromCursor(context, cursor))
                                )
                            }

                            // PAUSED is recorded so the dialog button takes the resume path.
                            // Polling continues.
                            DownloadManager.STATUS_PAUSED -> {
                                currentDownloadState = DownloadState.PAUSED
                                updateDialogUI(context, UpdateUIStatus.DOWNLOADING, progress, true)
                            }

                            else -> {
                                // PENDING and RUNNING both arrive here and only update the
                                // progress display.
                                updateDialogUI(context, UpdateUIStatus.DOWNLOADING, progress, true)
                            }
                        }
                    }
                } else {
                    // 系统下载任务已消失，结束查询。
                    isMonitoring = false
                    withContext(Dispatchers.Main) {
                        currentDownloadState = DownloadState.FAILED
                        isDownloading.set(false)
                        updateDialogUI(context, UpdateUIStatus.FAILED)
                    }
                }
            } finally {
                // Runs even if the Main block throws or this job is cancelled, so a cursor is
                // never left open.
                cursor?.close()
            }
            // There is no delay after the final pass, so the coroutine ends as soon as monitoring
            // stops.
            if (isMonitoring) {
                delay(500)
            }
        }
    }

    /**
     * 获取下载进度
     */
    private fun getDownloadProgress(context: Context, downloadId: Long): Int {
        // 防御性编程：防止downloadId无效时执行查询
        if (downloadId <= 0) {
            // Custom downloads and reset states have id -1, so they read as 0 without a query.
            return 0
        }

        var progress = 0
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        // The query result may be null, and both this check and the close below allow for it.
        val cursor = dm.query(query)
        if (cursor?.moveToFirst() == true) {
            val bytesSoFar =
                cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val totalBytes =
                cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            if (totalBytes > 0) {
                // Same integer percent as the poller. For example, 6,000,000 of 8,000,000 gives
                // 75.
                progress = ((bytesSoFar * 100) / totalBytes).toInt()
            }
        }
        cursor?.close()
        return progress
    }

    /**
     * 恢复暂停的系统下载任务。
     */
    private fun resumeSystemDownload(context: Context) {
        // Nothing to resume without a system download id.
        if (currentDownloadId <= 0) return

        GlobalScope.launch(Dispatchers.Main) {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val query = DownloadManager.Query().setFilterById(currentDownloadId)
            val cursor = dm.query(query)
            // DownloadManager has no resume call. When the task still exists it is removed and
            // started again, and when no row is found nothing happens.
            if (cursor?.moveToFirst() == true) {
                // DownloadManager没有直接的resume()方法，这里以重新下载代替恢复。
                restartDownload()
            }
            cursor?.close()
        }
    }

    /**
     * 移除旧的系统下载任务并重新开始下载。
     */
    internal fun restartDownload() {
        // Restarting needs the bean's URL, file name and force flag.
        val bean = currentUpdateBean ?: return
        val context = ActivityStack.getInstance().topActivity
        if (context == null) {
            LOG.E(TAG, "Cannot restart download, no activity context.")
            return
        }
        LOG.D(TAG, "Resuming failed. Restarting download...")
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        try {
            // Removing the old task stops it and deletes its partial file before a new one is
            // enqueued.
            dm.remove(currentDownloadId) // 先移除旧的任务
        } catch (e: Exception) {
            LOG.E(TAG, "Failed to remove old download task.", e)
        }
        // The lock must be released and the state reset before startDownload, otherwise its guard
        // would treat the old task as still running.
        isDownloading.set(false) // 解锁，以便新的下载可以启动
        resetDownloadState()
        // The bar is reset to 0 without animation, on the UI thread, since this may be called from
        // elsewhere.
        HandlerUtil.runOnUiThread {
            updateDialogUI(context, UpdateUIStatus.DOWNLOADING, 0, false)
        }
        // Runs the full start path again: system download first, custom download on failure.
        startDownload(context, bean.update_url, bean.file_name, bean.force)
    }

    /**
     * 同步SP中的下载ID与系统DownloadManager中的任务状态。
     */
    private fun synchronizeWithDownloadManager(context: Context) {
        // The id is read from SP, so a download started before a restart or on another screen can
        // be found again.
        val downloadId = SPHelperTemp.getInstance().getLong(SP_DOWNLOAD_ID, 0L)
        if (downloadId <= 0) return // 如果没有存储的下载ID，直接返回。

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = dm.query(query)

        // A missing row means the stored id is stale. The else branch clears it.
        if (cursor != null && cursor.moveToFirst()) {
            // 成功从cursor中获取到状态码，开始同步。
            when (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                // A queued or running task only has its id and state restored. showUpdateDialog
                // then attaches a poller.
                DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING -> {
                    LOG.I(
                        TAG,
                        "Sync: Found ongoing download (ID: $downloadId), re-attaching to it."
                    )
                    currentDownloadId = downloadId
                    currentDownloadState = DownloadState.DOWNLOADING
                }

                // Restoring PAUSED makes the dialog show a continue button.
                DownloadManager.STATUS_PAUSED -> {
                    LOG.I(
                        TAG,
                        "Sync: Found paused download (ID: $downloadId), setting state to PAUSED."
                    )
                    currentDownloadId = downloadId
                    currentDownloadState = DownloadState.PAUSED
                }

                // A finished task is installed only after PackageManager accepts the file.
                // Otherwise the task and file are removed.
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // 校验安装包有效性：只有有效才安装，无效则清理
                    val fileName = getFileNameFromCursor(context, cursor)
                    val apkFilePath = getApkFilePath(context, fileName)

                    if (isLocalApkValidByPM(context, apkFilePath)) {
                        LOG.I(
                            TAG,
                            "Sync: Found completed and valid download (ID: $downloadId), proceeding to install."
                        )
                        currentDownloadId = downloadId
                        currentDownloadState = DownloadState.SUCCESS
                        // The installer is launched on the UI thread, after the state has already
                        // become SUCCESS.
                        HandlerUtil.runOnUiThread {
                            val installResult = install(context, apkFilePath, true)
                            if (installResult != InstallResult.SUCCESS) {
                                handleInstallFailure(
                                    context,
                                    installResult,
                                    downloadId,
                                    apkFilePath
                                )
                            }
                        }
                    } else {
                        LOG.W(
                            TAG,
                            "Sync: Found a 'successful' but invalid download (ID: $downloadId). Cleaning it up."
                        )
                        // Cleanup removes the task, deletes the file, clears the stored id and
                        // resets the state to IDLE.
                        cleanupFailedDownload(context, downloadId, apkFilePath)
                    }

                }

                // A failed task is removed and its id cleared. The in-memory state is not changed
                // here.
                DownloadManager.STATUS_FAILED -> {
                    LOG.W(TAG, "Sync: Found failed task (ID: $downloadId), removing it.")
                    ToastUtil.centerShow("网络异常，请检查网络")
                    dm.remove(downloadId) // 从DownloadManager中移除失败的任务
                    SPHelperTemp.getInstance()
                        .setLong(SP_DOWNLOAD_ID, 0L) // 清理SP
                }
            }
        } else {
            // 查不到任务，意味着ID已失效（例如，任务被手动从下载列表中删除）。清理SP。
            LOG.W(TAG, "Sync: Cleaning up stale download ID: $downloadId")
            // The state is left alone. Only the stored id is cleared.
            SPHelperTemp.getInstance().setLong(SP_DOWNLOAD_ID, 0L)
        }
        cursor?.close()
    }


    /**
     * Both times are cut to local midnight before subtracting, so the count is calendar days.
     * Example: 23:50 on one day and 00:10 the next day gives 1.
     */
    private fun daysBetween(time1: Long, time2: Long): Int {
        // 两个时间都截断到当天零点后再计算相差天数
        var calendar1 = Calendar.getInstance()
        calendar1.time = Date(time1)
        calendar1[Calendar.HOUR_OF_DAY] = 0
        calendar1[Calendar.MINUTE] = 0
        calendar1[Calendar.SECOND] = 0
        calendar1[Calendar.MILLISECOND] = 0

        var calendar2 = Calendar.getInstance()
        calendar2.time = Date(time2)
        calendar2[Calendar.HOUR_OF_DAY] = 0
        calendar2[Calendar.MINUTE] = 0
        calendar2[Calendar.SECOND] = 0
        calendar2[Calendar.MILLISECOND] = 0

        val millis = calendar2.getTimeInMillis() - calendar1.getTimeInMillis()
        // The millisecond difference is divided by 86,400,000, and integer division drops any
        // remainder.
        return (millis / (24 * 60 * 60 * 1000)).toInt()
    }

    /**
     * 从下载任务的游标中获取文件名。
     * @param context 上下文
     * @param cursor 已移动到正确行的Cursor
     * @return 文件名，例如 "update.apk"
     */
    internal fun getFileNameFromCursor(context: Context, cursor: Cursor): String {
        try {
            val uriString =
                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
            // COLUMN_LOCAL_URI may be null, for example before the file exists. A null value goes
            // straight to the fallback.
            if (uriString != null) {
                val uri = Uri.parse(uriString)
                // 使用ContentResolver查询来获取文件展示名称
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.use {
                    // DISPLAY_NAME is the only projected column, so it is read at index 0. An
                    // empty name also falls through to the fallback.
                    if (it.moveToFirst()) {
                        val fileName = it.getString(0)
                        if (!STR.isEmpty(fileName)) return fileName
                    }
                }
            }
        } catch (e: Exception) {
            LOG.E(TAG, "Failed to get filename from URI using ContentResolver.", e)
        }

        // Fallback：如果通过cursor获取失败，使用已存储的信息。
        return currentUpdateBean?.let {
            // Fallback example: file_name "app.apk" with version_code 120 gives "app_v120.apk".
            // Without a bean, the result is an empty string.
            it.file_name.removeSuffix(".apk") + "_v${it.version_code}.apk"
        } ?: ""
    }

    /**
     * 获取APK文件的完整存储路径。
     */
    internal fun getApkFilePath(context: Context, apkFileName: String): String {
        // Only the last path segment of apkFileName is kept. An empty name yields the iDown
        // directory path itself.
        return SDCARD.getAndroidFile(context).absolutePath + "/" + PATH.FOLDER_NAME + "/iDown/" + File(apkFileName).name
    }

    /**
     * 清理因安装失败等问题导致的失败下载。
     * 它会从DownloadManager中移除任务并删除本地文件。
     */
    private fun cleanupFailedDownload(context: Context, downloadId: Long, apkPath: String) {
        LOG.W(TAG, "Cleaning up failed download (ID: $downloadId, Path: $apkPath).")
        // Ids of 0 or less, such as the -1 passed by custom downloads, skip DownloadManager
        // entirely.
        if (downloadId > 0) {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            try {
                dm.remove(downloadId)
            } catch (e: Exception)
            {
                LOG.E(TAG, "Failed to remove task from DownloadManager.", e)
            }
        }
        // An empty path skips the delete.
        if (apkPath.isNotEmpty()) {
            File(apkPath).delete()
        }
        // 清理SP中的下载ID
        if (downloadId > 0) {
            // The stored id is cleared only for system downloads, so a custom cleanup leaves any
            // stored id in place.
            SPHelperTemp.getInstance().setLong(SP_DOWNLOAD_ID, 0L)
        }
        // Also cancels the poller and any progress animation. The state ends as IDLE with type
        // NONE and id -1.
        resetDownloadState() // 重置所有状态
    }

    /**
     * 统一处理安装失败的各种情况。
     */
    private fun handleInstallFailure(
        context: Context,
        result: InstallResult,
        downloadId: Long,
        apkPath: String
    ) {
        when (result) {
            InstallResult.FAILURE_FILE_SYSTEM -> {
                LOG.W(
                    TAG,
                    "Install failed due to file system issue. Cleaning up for re-download."
                )
                // The bad file and task are removed first, so the new download does not find them
                // again.
                cleanupFailedDownload(context, downloadId, apkPath)
                // 自动重新下载
                currentUpdateBean?.let {
                    // startDownload's guard still applies. Cleanup reset the state to IDLE, so
                    // whether this restarts depends on the isDownloading lock at this point.
                    startDownload(
                        ActivityStack.getInstance().topActivity,
                        it.update_url,
                        it.file_name,
                        it.force
                    )
                }
            }
            // The installer activity could not be started, so downloading again would not help.
            InstallResult.FAILURE_SYSTEM_COMPONENT -> {
                LOG.E(
                    TAG,
                    "Install failed due to system component issue. Aborting."
                )
                // The toast is posted to the UI thread, since this may run from a background
                // caller.
                HandlerUtil.runOnUiThread {
                    ToastUtil.centerShow("无法启动系统安装程序，请检查手机设置。")
                }
                cleanupFailedDownload(
                    context,
                    downloadId,
                    apkPath
                ) // 仍需清理，以备下次尝试
                // Releases the lock so a later tap can start a new download.
                isDownloading.set(false) // **重要：在失败后解锁下载，以允许重试**
            }

            InstallResult.SUCCESS -> {}
        }
    }

    /**
     * 实际的安装逻辑
     */
    internal fun install(context: Context?, localApkPath: String, checkFile: Boolean): InstallResult {
        // An empty path fails at once as a file problem, which leads to a new download.
        if (STR.isEmptyNull(localApkPath)) return InstallResult.FAILURE_FILE_SYSTEM
        if (context != null) {
            FILE.chmod("777", localApkPath)
            // The lowercased path is used only for the APK check below. The original path is used
            // for everything else.
            val lowerFilePath = localApkPath.lowercase(Locale.getDefault())

            if (checkFile && !FILE.isApk(lowerFilePath)) {
                return InstallResult.FAILURE_FILE_SYSTEM
            }

            val file = File(localApkPath)
            // An unreadable file counts as a file-system failure, which leads to cleanup and a new
            // download.
            if (!file.canRead()) {
                LOG.W(TAG, "Install check failed: file.canRead() returned false for path: $localApkPath")
                return InstallResult.FAILURE_FILE_SYSTEM
            }

            if (file.exists()) {
                val install = Intent(Intent.ACTION_VIEW)
                // NEW_TASK is added because the context passed in may not be an Activity.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // 7.0+ 需通过 FileProvider 提供安装包 Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    val apkUri =  FileProvider.getUriForFile(
                        context, "${APPUtil.APPLICATION_ID}.fileprovider", file
                    )
                    install.setDataAndType(
                        apkUri,
                        "application/vnd.android.package-archive"
                    )
                } else {
                    install.setDataAndType(
                        Uri.fromFile(file),
                        "application/vnd.android.package-archive"
                    )
                }

                try {
                    // SUCCESS only means an installer activity was started. It does not confirm
                    // the package was installed.
                    context.startActivity(install)
                    return InstallResult.SUCCESS
                } catch (e: ActivityNotFoundException) {
                    LOG.E(
                        TAG,
                        "Install failed: ActivityNotFoundException. Package installer may be disabled.",
                        e
                    )
                    // No activity handles the APK intent, so the result is reported as a
                    // system-component failure.
                    return InstallResult.FAILURE_SYSTEM_COMPONENT
                } catch (e: Exception) {
                    LOG.E(
                        TAG,
                        "Install failed: An unexpected exception occurred when starting activity.",
                        e
                    )
                    return InstallResult.FAILURE_SYSTEM_COMPONENT
                }
            }
        }

        // Reached with a null context or a file that does not exist. Both are reported as file
        // problems.
        return InstallResult.FAILURE_FILE_SYSTEM
    }

    /**
     * 通过 PackageManager 校验本地下载的 APK 包是否有效。
     *
     * @param apkPath 本地 APK 文件的完整路径。
     * @return 如果文件可读且 PackageManager 能解析出有效版本号，则返回 true，否则返回 false。
     */
    private fun isLocalApkValidByPM(context: Context, apkPath: String): Boolean {
        // An empty path is never valid.
        if (STR.isEmpty(apkPath)) {
            return false
        }
        val file = File(apkPath)
        // 首先，检查文件是否可读，这是基础前提。
        if (!file.canRead()) {
            LOG.W(TAG, "APK validation failed: file.canRead() returned false.")
            return false
        }

        try {
            val packageManager = context.packageManager
            // Flags 0 request only basic package info. A null result means the archive could not
            // be parsed.
            val packageInfo =
                packageManager.getPackageArchiveInfo(apkPath, 0)
            if (packageInfo != null) {
                // **关键校验点**: getPackageArchiveInfo成功并返回有效包信息。
                // 这能证明APK已下载完成且未损坏。
                if (packageInfo.versionCode > 0) { // 确保解析出的版本号有效
                    // Any positive versionCode passes. The value is not compared with
                    // currentUpdateBean's version_code.
                    LOG.D(TAG, "APK validation successful for version: ${packageInfo.versionCode}")
                    return true
                } else {
                    LOG.W(
                        TAG,
                        "APK validation passed, but version code mismatch. Expected: ${currentUpdateBean?.version_code}, Found: ${packageInfo.versionCode}"
                    )
                    return false
                }
            } else {
                // 文件无法被PackageManager解析，极大概率是下载未完成或文件已损坏。
                LOG.W(TAG, "APK validation failed: getPackageArchiveInfo returned null, file may be corrupt.")
                return false
            }
        } catch (e: Exception) {
            // 捕获任何可能的异常，如安全异常。
            LOG.E(TAG, "APK validation failed with exception.", e)
            // Parsing exceptions are logged and treated as an invalid file, so callers delete the
            // file and download again.
            return false
        }
    }

    /**
     * 重置下载状态到空闲。
     */
    private fun resetDownloadState() {
        // Cancelling the animator and the poller stops stale updates from reaching the dialog
        // after the reset.
        currentProgressAnimator?.cancel()
        currentDownloadState = DownloadState.IDLE
        currentDownloadType = DownloadType.NONE
        currentDownloadId = -1L
        progressJob?.cancel() // 重置状态时也取消查询任务
    }

    /**
     * 更新弹窗UI
     */
    internal fun updateDialogUI(
        context: Context,
        status: UpdateUIStatus,
        progress: Int = 0,
        withAnimation: Boolean = true
    ) {
        // A missing or hidden dialog makes every update a no-op. Download progress still continues
        // in the background.
        if (isUpdateDialogIsShowing().not()) return

        // Views are looked up from the dialog's decor view on each call, so no view references are
        // held between calls.
        val view = dialog?.window?.decorView ?: return

        val progressBar =
            view.findViewById<ProgressBar>(R.id.progress_bar_update)
        val buttonProgress =
            view.findViewById<ProgressTextView>(R.id.tv_update_now)

        // The previous animation is cancelled so two animators never set the bar at the same time.
        currentProgressAnimator?.cancel()

        when (status) {
            UpdateUIStatus.DOWNLOADING -> {
                if (withAnimation) {
                    // Animates from the bar's current value to the target over 400 ms with
                    // deceleration. For example, 40 to 55 steps the label through the values
                    // between.
                    val animator = ValueAnimator.ofInt(progressBar.progress, progress)
                    animator.duration = 400
                    animator.interpolator = DecelerateInterpolator()
                    animator.addUpdateListener {
                        val animatedValue = it.animatedValue as Int
                        progressBar.progress = animatedValue
                        buttonProgress.text =
                            context.getString(R.string.update_downloading_progress, animatedValue)
                        buttonProgress.setProgress(animatedValue)
                    }
                    animator.start()
                    currentProgressAnimator = animator
                } else {
                    // Without animation, the bar, label and button progress jump straight to the
                    // target value.
                    progressBar.progress = progress
                    buttonProgress.text = context.getString(R.string.update_downloading_progress, progress)
                    buttonProgress.setProgress(progress)
                }
            }

            // The full bar and install label match the SUCCESS case used when the dialog is built.
            UpdateUIStatus.SUCCESS -> {
                progressBar.progress = 100
                buttonProgress.text = context.getString(R.string.install_now)
                buttonProgress.setProgress(100)
            }

            // The bar is drawn full with the failure text. The button's next action depends on the
            // download state, which cleanup usually leaves as IDLE.
            UpdateUIStatus.FAILED -> {
                progressBar.progress = 100
                buttonProgress.text =
                    context.getString(R.string.update_notification_download_failed)
                buttonProgress.setProgress(100)
            }
        }
    }
}
