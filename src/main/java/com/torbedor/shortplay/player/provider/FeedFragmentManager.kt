package com.torbedor.shortplay.player.provider

import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/** The feed page shown last, which pause and resume requests for "the player" are meant for. */
object FeedFragmentManager {
    private var top = WeakReference<Fragment>(null)

    val topFeedFragment: Fragment? get() = top.get()

    fun setTopFeedFragment(fragment: Fragment) {
        top = WeakReference(fragment)
    }
}
