package com.torbedor.base

import android.os.Bundle
import com.torbedor.utils.AppLifecycleManager

/**
 * Base of the app's screens. An activity that is an [AppLifecycleManager.Callback] is registered
 * with [AppLifecycleManager] from onCreate until onDestroy.
 */
open class ActivityBase : EvaActivity() {
    /**
     * Set in onStop and cleared in onResume, so a subclass reading it in onStart (after
     * super.onStart()) sees true when the start follows a stop.
     */
    var statusStop: Boolean = false

    private var paused = false

    /** True from onPause until the next onResume. */
    open fun isActivityPause(): Boolean = paused

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this is AppLifecycleManager.Callback) {
            AppLifecycleManager.register(this)
        }
    }

    override fun onResume() {
        super.onResume()
        paused = false
        statusStop = false
    }

    override fun onPause() {
        paused = true
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        statusStop = true
    }

    override fun onDestroy() {
        if (this is AppLifecycleManager.Callback) {
            AppLifecycleManager.unregister(this)
        }
        super.onDestroy()
    }
}
