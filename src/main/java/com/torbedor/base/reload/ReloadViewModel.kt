package com.torbedor.base.reload

import com.torbedor.app.vod.scene.api.VodItem

/**
 * The first page of the recommend feed, when it is loaded ahead of the page (at start-up). The
 * loader sets [hasLoad] and [loadResult] -1 when it starts, then [reloadItems] and the
 * [loadResult] it ended with; the listener waiting for it is told then.
 */
class ReloadViewModel private constructor() {
    interface OnRequestListener {
        fun requestEnd()
    }

    @Volatile
    var hasLoad: Boolean = false

    @Volatile
    var reloadItems: List<VodItem>? = null

    /** -1 while the request runs, 1 when it succeeded, anything else when it failed. */
    @Volatile
    var loadResult: Int = 0
        set(value) {
            field = value
            if (value != -1) takeListener()?.requestEnd()
        }

    private var listener: OnRequestListener? = null

    /** [l] is told once, when the running request ends; a later call replaces it. */
    @Synchronized
    fun setRequestLisenter(l: OnRequestListener) {
        listener = l
    }

    @Synchronized
    private fun takeListener(): OnRequestListener? = listener.also { listener = null }

    companion object {
        private val instance = ReloadViewModel()

        @JvmStatic
        fun getInstance(): ReloadViewModel = instance
    }
}
