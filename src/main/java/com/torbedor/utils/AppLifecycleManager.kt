package com.torbedor.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells registered [Callback]s when the app goes to background (last started activity stopped)
 * and back to foreground (an activity started again). The first launch is not reported as a
 * foreground change, and a stop for a configuration change is not a background change.
 */
object AppLifecycleManager : Application.ActivityLifecycleCallbacks {
    interface Callback {
        fun onForeground()
        fun onBackground()
    }

    private val callbacks = CopyOnWriteArrayList<Callback>()
    private val registeredApps: MutableSet<Application> = Collections.newSetFromMap(WeakHashMap())
    private var startedCount = 0
    private var inBackground = false
    private var changingConfig = false

    /**
     * Listens to [app]'s activities; repeated calls with the same app do nothing. A new app (a new
     * process's, or a test's) starts counting from no started activity.
     */
    @JvmStatic
    @Synchronized
    fun init(app: Application) {
        if (!registeredApps.add(app)) return
        startedCount = 0
        inBackground = false
        changingConfig = false
        app.registerActivityLifecycleCallbacks(this)
    }

    /** Callbacks are held strongly: unregister an activity in its onDestroy. */
    @JvmStatic
    fun register(callback: Callback) {
        callbacks.addIfAbsent(callback)
    }

    @JvmStatic
    fun unregister(callback: Callback) {
        callbacks.remove(callback)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1 && !changingConfig && inBackground) {
            inBackground = false
            callbacks.forEach { it.onForeground() }
        }
        changingConfig = false
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedCount > 0) startedCount--
        changingConfig = activity.isChangingConfigurations
        if (startedCount == 0 && !changingConfig) {
            inBackground = true
            callbacks.forEach { it.onBackground() }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
