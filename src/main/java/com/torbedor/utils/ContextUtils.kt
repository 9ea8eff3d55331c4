package com.torbedor.utils

import android.app.Application
import android.content.Context

object ContextUtils {
    @Volatile
    private var app: Application? = null

    /** Keeps [app] and registers [ActivityStack] and [AppLifecycleManager] on it. */
    @JvmStatic
    fun init(app: Application) {
        this.app = app
        ActivityStack.getInstance().init(app)
        AppLifecycleManager.init(app)
    }

    /** Throws IllegalStateException before [init]. */
    @JvmStatic
    fun getContext(): Context = app ?: throw IllegalStateException("ContextUtils.init() has not been called")

    /** Property form of [getContext]. */
    @get:JvmName("context")
    val context: Context
        get() = getContext()
}
