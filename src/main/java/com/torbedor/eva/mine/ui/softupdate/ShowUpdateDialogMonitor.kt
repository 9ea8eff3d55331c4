/*
 * Starts progress monitoring for the download in SoftUpdate.currentDownloadId.
 */
package com.torbedor.eva.mine.ui.softupdate

import android.app.Activity

internal suspend fun showUpdateDialogMonitor(activity: Activity) {
    SoftUpdate.monitorSystemDownloadProgress(activity, SoftUpdate.currentDownloadId)
}
