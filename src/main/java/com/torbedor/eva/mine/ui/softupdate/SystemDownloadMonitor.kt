/*
 * Suspending wrapper that hands a system download id to SoftUpdate's progress monitor.
 */
package com.torbedor.eva.mine.ui.softupdate

import android.app.Activity

internal suspend fun monitorSystemDownload(ctx: Activity, downloadId: Long) {
    SoftUpdate.monitorSystemDownloadProgress(ctx, downloadId)
}
