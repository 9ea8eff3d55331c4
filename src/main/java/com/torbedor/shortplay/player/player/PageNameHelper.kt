package com.torbedor.shortplay.player.player

import androidx.fragment.app.Fragment

/** The name a feed page's player goes by: its page type and instance, so that two pages never share one. */
object PageNameHelper {
    fun pageName(fragment: Fragment): String = "${fragment.javaClass.simpleName}@${System.identityHashCode(fragment)}"
}
