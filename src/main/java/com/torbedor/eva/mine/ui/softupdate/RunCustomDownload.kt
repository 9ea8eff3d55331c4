/*
 * Downloads the package with retries and reports progress through DownloadProgressCallback. It
 * then records the outcome in SoftUpdate's shared download state and type. On failure it logs the
 * error and marks the state FAILED, then shows the failure in the notification and the dialog. On
 * success it marks the state SUCCESS, attaches a FileProvider install intent to the notification
 * and calls SoftUpdate.install. Notification and dialog updates are posted to the UI thread, and
 * isDownloading is cleared before either branch runs.
 */
package com.torbedor.eva.mine.ui.softupdate

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import com.torbedor.base.notify.NotificationType
import com.torbedor.eva.mine.impl.R
import com.torbedor.utils.APPUtil
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG

import java.io.File

import kotlin.jvm.internal.Ref

internal suspend fun runCustomDownload(
    downloadUrl: String,
    file: File,
    ctx: Activity,
    lastProgress: Ref.IntRef,
    builder: Ref.ObjectRef<NotificationCompat.Builder?>,
    notificationManager: NotificationManagerCompat
) {
    // 尝试下载文件
    val downloaded = try {
        SoftUpdate.downloadWithRetries(
            downloadUrl,
            file,
            DownloadProgressCallback(lastProgress, builder, ctx, notificationManager)
        )
    } catch (e: Exception) {
        LOG.E("SoftUpdate", "download error", e)
        // 更新下载状态
        SoftUpdate.currentDownloadState = SoftUpdate.DownloadState.FAILED
        SoftUpdate.currentDownloadType = SoftUpdate.DownloadType.NONE
        HandlerUtil.runOnUiThread {
            showDownloadFailed(builder, ctx, notificationManager)
        }
        // Yielding null makes the success branch below skip, so failure needs no separate return.
        null
    } finally {
        // Runs whether the download succeeded or threw, so another download can start afterwards.
        SoftUpdate.isDownloading.set(false)
    }

    // 下载成功处理
    if (downloaded != null) {
        // 更新下载状态
        SoftUpdate.currentDownloadState = SoftUpdate.DownloadState.SUCCESS
        SoftUpdate.currentDownloadType = SoftUpdate.DownloadType.NONE

        // 设置安装意图
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            // The authority is the application id plus ".fileprovider", and a provider must be
            // declared under that name.
            val uri = FileProvider.getUriForFile(ctx, "${APPUtil.APPLICATION_ID}.fileprovider", file)
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK allows the launch
            // from outside an activity, such as a notification tap.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its intent
        // on each success.
        val pendingIntent = PendingIntent.getActivity(
            ctx, 0, installIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        HandlerUtil.runOnUiThread {
            showDownloadSuccess(builder, ctx, pendingIntent, notificationManager)
        }
        // Starts installation right after posting the success UI, without waiting for a
        // notification tap.
        SoftUpdate.install(ctx,file.absolutePath,true)
    }
}

/**
 * 显示下载失败通知
 * 1. 更新通知内容为下载失败提示
 * 2. 清除通知进度
 */
private fun showDownloadFailed(
    builder: Ref.ObjectRef<NotificationCompat.Builder?>,
    ctx: Activity,
    notificationManager: NotificationManagerCompat
) {
    // A null builder skips the notification, but the dialog below still shows the failure.
    builder.element?.apply {
        setContentText(ctx.getString(R.string.update_notification_download_failed))
        setProgress(0, 0, false)
        setOngoing(false)
        notificationManager.notify(NotificationType.APP_UPDATE.notifyId, build())
    }
    // 更新UI状态为失败
    SoftUpdate.updateDialogUI(ctx, SoftUpdate.UpdateUIStatus.FAILED)
}

/**
 * 显示下载成功通知
 * 1. 更新通知内容为下载成功提示
 * 2. 设置安装意图
 * 3. 清除通知进度
 */
private fun showDownloadSuccess(
    builder: Ref.ObjectRef<NotificationCompat.Builder?>,
    ctx: Activity,
    pendingIntent: PendingIntent,
    notificationManager: NotificationManagerCompat
) {
    // 更新通知状态
    builder.element?.apply {
        setContentText(ctx.getString(R.string.update_notification_download_success))
        setProgress(0, 0, false)
        setOngoing(false)
        // Tapping the finished notification opens the installer for the downloaded file.
        setContentIntent(pendingIntent)
        notificationManager.notify(NotificationType.APP_UPDATE.notifyId, build())
    }
    SoftUpdate.updateDialogUI(ctx, SoftUpdate.UpdateUIStatus.SUCCESS)
}
