package com.torbedor.web.business.pop

/**
 * The recommend-play popup that comes after the launch popups. What it shows comes from the
 * power-up configuration's resource strategy, which only ThirdWebUtil sets; until it is set there
 * is nothing to recommend.
 */
object RecommendPlayPopManager {

    /** Shows the popup when a strategy says so; with none set there is nothing to show. */
    fun tryShowPop() {
    }
}
