package com.torbedor.eva.mine

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torbedor.app.account.api.account
import com.torbedor.app.net.api.http
import com.torbedor.utils.initTestApp
import org.json.JSONObject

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
    initTestApp()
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
