package com.torbedor.modulep.base

import android.app.Application
import android.content.Context

/**
 * Base class of a module's application object (e.g. the "mine" module's APP). Whoever loads the
 * module creates it and calls onCreate(); subclasses override onCreate() to set the module up.
 */
open class PluginBaseApp : Application() {
    /** Puts the module on the host app's context; the loader calls it before onCreate(). */
    fun attach(host: Context) {
        attachBaseContext(host)
    }
}
