package com.torbedor.app.shortvideo.shortcut

import android.app.Activity
import android.net.Uri
import com.torbedor.base.utils.SchemeUtil

/**
 * Launcher shortcuts: one that opened the app carries the deep link it stands for
 * ([KEY_SHORTCUT_URI]); it is followed once the main page is up, and only once.
 */
object ShortCutManager {
    const val KEY_SHORTCUT_URI = "shortcut_uri"

    fun performDispatch(activity: Activity) {
        val intent = activity.intent ?: return
        val uri = intent.getStringExtra(KEY_SHORTCUT_URI) ?: return
        intent.removeExtra(KEY_SHORTCUT_URI)
        SchemeUtil.onJumpScheme(Uri.parse(uri))
    }
}
