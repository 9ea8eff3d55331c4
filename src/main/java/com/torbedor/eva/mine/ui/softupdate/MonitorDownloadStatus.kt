/*
 * Maps one DownloadManager status reading, with its byte counts and cursor, onto SoftUpdate's
 * shared download state and update dialog. isMonitoring is a Ref shared with the caller. Success
 * and failure set it to false to end monitoring, while running and paused leave it true. Only
 * success resolves the downloaded APK from the cursor and starts installation. Statuses other than
 * these four, such as pending, change nothing.
 */
package com.torbedor.eva.mine.ui.softupdate

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.mine.ui.softupdate.widget.ProgressTextView
import com.torbedor.utils.LOG
import kotlin.jvm.internal.Ref

/**
 * 根据系统下载状态更新下载状态与弹窗界面。
 */
private fun monitorDownloadStatus(
    status: Int,
    bytesTotal: Long,
    bytesDownloaded: Long,
    context: Context,
    isMonitoring: Ref.BooleanRef,
    cursor: Cursor,
) {
    when (status) {
        DownloadManager.STATUS_RUNNING -> {
            SoftUpdate.currentDownloadState = SoftUpdate.DownloadState.DOWNLOADING
            // Integer percentage: 512 of 2048 bytes gives 25. An unknown or zero total gives 0.
            val progress = if (bytesTotal > 0) {
                ((bytesDownloaded * 100) / bytesTotal).toInt()
            } else 0
            SoftUpdate.updateDialogUI(context, SoftUpdate.UpdateUIStatus.DOWNLOADING, progress)
        }

        // Paused keeps monitoring on and only relabels the update button as continue download.
        DownloadManager.STATUS_PAUSED -> {
            SoftUpdate.currentDownloadState = SoftUpdate.DownloadState.PAUSED
            SoftUpdate.dialog?.window?.decorView?.let { decorView ->
                decorView.findViewById<ProgressTextView>(R.id.tv_update_now).text =
                    context.getString(R.string.update_continue_download)
            }
        }

        DownloadManager.STATUS_SUCCESSFUL -> {
            LOG.E("SoftUpdate", "DownloadManager.STATUS_SUCCESSFUL")
            SoftUpdate.currentDownloadState = SoftUpdate.DownloadState.SUCCESS
            SoftUpdate.currentDownloadType = SoftUpdate.DownloadType.NONE
            SoftUpdate.updateDialogUI(context, SoftUpdate.UpdateUIStatus.SUCCESS)
            isMonitoring.element = false
            SoftUpdate.isDownloading.set(false)
            // The APK path is built from the cursor's file name. Installation starts only after
            // the state and the dialog already show success.
            val fileName = SoftUpdate.getFileNameFromCursor(context, cursor)
            val filePath = SoftUpdate.getApkFilePath(context, fileName)
            SoftUpdate.install(context, filePath, true)

        }

        DownloadManager.STATUS_FAILED -> {
            LOG.E("SoftUpdate", "DownloadManager.STATUS_FAILED")
            SoftUpdate.currentDownloadState = SoftUpdate.DownloadState.FAILED
            SoftUpdate.currentDownloadType = SoftUpdate.DownloadType.NONE
            SoftUpdate.updateDialogUI(context, SoftUpdate.UpdateUIStatus.FAILED)
            // Failure, like success, ends monitoring and releases isDownloading so a new download
            // can start.
            isMonitoring.element = false
            SoftUpdate.isDownloading.set(false)
        }
    }
}
