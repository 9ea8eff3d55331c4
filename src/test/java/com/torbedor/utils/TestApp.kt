package com.torbedor.utils

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.tencent.mmkv.MMKV
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * The test's application, set up as the app's start does (ContextUtils, which registers
 * ActivityStack, and MMKV), with its activities kept out of AppLifecycleManager's process-wide
 * foreground count.
 */
fun initTestApp(): Application {
    val app = RuntimeEnvironment.getApplication()
    ContextUtils.init(app)
    app.unregisterActivityLifecycleCallbacks(AppLifecycleManager)
    MMKV.initialize(app)
    return app
}

/**
 * `@get:Rule val activities = TestActivities()`: activities started through [start] are ended
 * after the test, so none is left on ActivityStack for the next one.
 */
class TestActivities : ExternalResource() {
    private val started = ArrayList<ActivityController<*>>()

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { started += it }.get()

    override fun after() {
        started.asReversed().forEach { it.pause().stop().destroy() }
        started.clear()
    }
}
