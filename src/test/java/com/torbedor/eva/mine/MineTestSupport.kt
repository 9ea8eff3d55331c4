package com.torbedor.eva.mine

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.torbedor.app.account.api.account
import com.torbedor.app.net.api.http
import com.torbedor.utils.AppLifecycleManager
import com.torbedor.utils.ContextUtils
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Starts a test's activities and ends them after it, so that none stays on the activity stack for
 * the next test, and keeps them out of AppLifecycleManager's process-wide foreground count:
 * `@get:Rule val pages = Pages()`.
 */
class Pages : ExternalResource() {
    private val started = mutableListOf<ActivityController<out Activity>>()

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(AppLifecycleManager)
        return Robolectric.buildActivity(type, intent).setup().also { started += it }.get()
    }

    override fun after() {
        started.asReversed().forEach { page ->
            runCatching { page.pause() }
            runCatching { page.stop() }
            runCatching { page.destroy() }
        }
    }
}

/**
 * Taps [view] as a user would, however soon after an earlier tap (in this test or another):
 * quickClickIntercept lets only one click through every half second of the looper's clock.
 */
fun tap(view: View) {
    Class.forName("com.torbedor.base.bean.QuickClickKt").getDeclaredField("lastQuickClickAt")
        .apply { isAccessible = true }
        .setLong(null, Long.MIN_VALUE / 2)
    view.performClick()
}

/** The app as it is once started: its context, its stores, and this install registered as a visitor. */
fun startAsAVisitor() {
    val app = RuntimeEnvironment.getApplication()
    ContextUtils.init(app)
    MMKV.initialize(app)
    account().register()
}

/** The registered visitor, now signed in by phone, as the sign-in service's answer would keep it. */
fun signInTheVisitor() {
    MineProvider.saveUser(
        JSONObject()
            .put("name", "Reader")
            .put("nick", "Reader")
            .put("user_id", MineProvider.getString(MineProvider.MINE_UID))
            .put("session_id", http().getUrlParam("zysid"))
            .put("status", 1)
            .put("login_by", "PHONE")
    )
}

/** The view under [root] that shows exactly [text]. */
fun viewWithText(root: View, text: String): TextView {
    if (root is TextView && root.text.toString() == text) return root
    if (root is ViewGroup) {
        for (i in 0 until root.childCount) {
            runCatching { return viewWithText(root.getChildAt(i), text) }
        }
    }
    throw NoSuchElementException("no view shows \"$text\"")
}
