package com.torbedor.shortplay.player.ui

import androidx.fragment.app.Fragment
import com.torbedor.app.track.ITrackPage

/** The page type in a feed page's event names; a page that tells none is the player ("play"). */
private fun pageType(fragment: Fragment?): String = (fragment as? ITrackPage)?.pageType ?: Const.PAGE_TYPE_PLAY

/** The event of entering the page, e.g. "enter_play_page". */
fun enterEventName(fragment: Fragment?): String = "enter_${pageType(fragment)}_page"

/** The event of showing the page's content, e.g. "get_play_content". */
fun showEventName(fragment: Fragment?): String = "get_${pageType(fragment)}_content"

/** The event of a click on the page's content, e.g. "click_play_content". */
fun clickEventName(fragment: Fragment?): String = "click_${pageType(fragment)}_content"
