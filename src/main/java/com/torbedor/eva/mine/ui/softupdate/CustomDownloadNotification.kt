/*
 * Sets up an ongoing, low-priority download notification showing 0% and an empty 0-of-100 progress
 * bar, then returns the builder through the shared reference.
 */
package com.torbedor.eva.mine.ui.softupdate

import android.app.Activity
import androidx.core.app.NotificationCompat
import com.torbedor.base.notify.NotificationType
import com.torbedor.eva.mine.impl.R
import kotlin.jvm.internal.Ref

internal class CustomDownloadNotification(private val builder: Ref.ObjectRef<NotificationCompat.Builder>, private val ctx: Activity) : (NotificationCompat.Builder, NotificationType) -> Unit {
    override fun invoke(aBuilder: NotificationCompat.Builder, type: NotificationType) {
        aBuilder.setContentTitle(ctx.getString(R.string.update_notification_title))
        aBuilder.setContentText("0%")
        aBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
        aBuilder.setPriority(NotificationCompat.PRIORITY_LOW)
        aBuilder.setOngoing(true)
        aBuilder.setProgress(100, 0, false)
        // The builder is handed back this way so whoever holds the Ref can keep updating the same
        // notification.
        builder.element = aBuilder
    }
}
