package com.torbedor.base.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.LOG

object SchemeUtil {
    private const val TAG = "SchemeUtil"

    /**
     * Opens the app's own page for a deep link [uri], started from the top activity. Nothing happens
     * without a uri, without a live activity, or when no page of the app takes the uri.
     */
    fun onJumpScheme(uri: Uri?) {
        uri ?: return
        val activity = ActivityStack.getInstance().topActivity
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            LOG.W(TAG, "no activity to open $uri")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(activity.packageName)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LOG.W(TAG, "no page for $uri")
        }
    }
}
