package com.torbedor.base.notify

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.LOG

object NotificationUtil {
    private const val TAG = "NotificationUtil"

    /**
     * Makes sure [type]'s channel exists, then posts the notification [factory] builds under
     * [type]'s id, replacing one posted under it before. When the app may not post notifications,
     * nothing shows.
     */
    fun show(type: NotificationType, factory: () -> NotificationCompat.Builder) {
        val manager = NotificationManagerCompat.from(ContextUtils.getContext())
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(type.channelId, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(type.channelName)
                .build()
        )
        try {
            manager.notify(type.notifyId, factory().build())
        } catch (e: SecurityException) {
            LOG.E(TAG, "notify ${type.name} refused", e)
        }
    }
}
