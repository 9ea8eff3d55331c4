package com.torbedor.eva.main.impl.teenager

import android.content.Intent
import com.torbedor.app.host.api.host
import com.torbedor.mmkvstore.KVStorage
import com.torbedor.utils.ContextUtils

/**
 * Teenager mode, kept across starts: the main page shows the teenager pages and no tab bar. Entering
 * or leaving it starts the main page anew. It is offered only in the channels of [WHITE_CHANNELS].
 */
object TeenagerManager : KVStorage() {
    private const val STORE = "main_teenager"
    private const val KEY_MODE = "teenager_mode"

    /** The channels that offer teenager mode. */
    private val WHITE_CHANNELS = setOf("official")

    fun isInTeenagerMode(): Boolean = obtainSP(STORE).getBoolean(KEY_MODE, false)

    fun enterTeenagerMode() = switchMode(true)

    fun exitTeenagerMode() = switchMode(false)

    fun isInWhiteChannelList(): Boolean = host().getChannelId() in WHITE_CHANNELS

    private fun switchMode(on: Boolean) {
        doCommit(obtainEditor(STORE).putBoolean(KEY_MODE, on), true)
        val context = ContextUtils.getContext()
        val main = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
