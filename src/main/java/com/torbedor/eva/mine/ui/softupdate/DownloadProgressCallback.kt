/*
 * Turns byte counts from a download into a whole percentage and, only when it changes, posts it to
 * the UI thread for the update notification and the update dialog. The shared Ref holders carry
 * the last percentage and the builder between the caller and each call.
 */
package com.torbedor.eva.mine.ui.softupdate

import android.app.Activity

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.torbedor.base.notify.NotificationType
import com.torbedor.utils.HandlerUtil

import kotlin.jvm.internal.Ref

internal class DownloadProgressCallback(
    private val lastProgress: Ref.IntRef,
    private val builder: Ref.ObjectRef<NotificationCompat.Builder?>,
    private val ctx: Activity,
    private val notificationManager: NotificationManagerCompat
) : (Long, Long) -> Unit {
    override fun invoke(downloaded: Long, total: Long) {
        // Multiplies before dividing, so 512 of 2048 bytes gives 25. A zero or unknown total
        // reports 0.
        val progress = if (total > 0) ((downloaded * 100) / total).toInt() else 0
        // Unchanged percentages are dropped, which avoids reposting the same notification for
        // every chunk.
        if (progress != lastProgress.element) {
            lastProgress.element = progress
            HandlerUtil.runOnUiThread {
                // The builder is read when the block runs. If it is null, the notification is
                // skipped but the dialog still updates.
                val currentBuilder = builder.element
                if (currentBuilder != null) {
                    currentBuilder.setProgress(100, progress, false)
                    currentBuilder.setContentText("$progress%")
                    notificationManager.notify(
                        NotificationType.APP_UPDATE.notifyId,
                        currentBuilder.build()
                    )
                }
                SoftUpdate.updateDialogUI(ctx, SoftUpdate.UpdateUIStatus.DOWNLOADING,progress)
            }
        }
    }
}
