/*
 * Puts SoftUpdate into the failed state, clears the download type, shows the failed dialog status
 * and releases isDownloading, as STATUS_FAILED does.
 */
package com.torbedor.eva.mine.ui.softupdate

import android.content.Context

/**
 * 下载监听异常时标记下载失败并刷新弹窗。
 */
private fun markDownloadFailed(context: Context) {
    SoftUpdate.currentDownloadState = SoftUpdate.DownloadState.FAILED
    SoftUpdate.currentDownloadType = SoftUpdate.DownloadType.NONE
    SoftUpdate.updateDialogUI(context, SoftUpdate.UpdateUIStatus.FAILED)
    SoftUpdate.isDownloading.set(false)
}
