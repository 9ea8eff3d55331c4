package com.torbedor.base.notify

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG

/** Asks for the notification permission (Android 13 and up) and counts cold launches. */
object NotifyPermission {
    private const val TAG = "NotifyPermission"
    private const val SP_NAME = "notify_permission"
    private const val KEY_COLD_LAUNCH_COUNT = "cold_launch_count"
    private const val REQUEST_CODE = 1033

    private var pending = false

    /**
     * After [delayMs], on API 33 and up, asks POST_NOTIFICATIONS through the top activity when it
     * is not granted. While one ask is waiting, further calls add none.
     */
    fun tryRequestNotifyPermission(delayMs: Long) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || pending) return
        pending = true
        HandlerUtil.postDelay(delayMs) {
            pending = false
            val activity = ActivityStack.getInstance().topActivity
            if (activity == null || activity.isFinishing || activity.isDestroyed) return@postDelay
            val permission = Manifest.permission.POST_NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                return@postDelay
            }
            LOG.I(TAG, "asking $permission through ${activity.javaClass.simpleName}")
            ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_CODE)
        }
    }

    /** Adds one to the count of cold launches kept in SharedPreferences. */
    fun addColdLaunchCount() {
        val sp = ContextUtils.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        sp.edit().putInt(KEY_COLD_LAUNCH_COUNT, sp.getInt(KEY_COLD_LAUNCH_COUNT, 0) + 1).apply()
    }
}
