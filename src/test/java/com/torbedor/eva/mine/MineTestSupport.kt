package com.torbedor.eva.mine

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torbedor.app.account.api.account
import com.torbedor.app.net.idleUntil
import com.torbedor.base.router.mine
import com.torbedor.utils.initTestApp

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

/** The registered visitor, now signed in by phone through the sign-in service. */
fun signInTheVisitor() {
    var signedIn = false
    mine().jumpToLogin(Bundle(), false) { signedIn = it }
    idleUntil { signedIn }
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
