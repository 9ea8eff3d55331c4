/*
 * Holds fixed dp sizes converted to whole pixels for layout code.
 */
package com.torbedor.shortplay.player.utils

import com.torbedor.utils.extension.dpToPx

/** Sizes in px. */
object DPs {
    /**
     * Every value is computed once, when DPs is first used, and toInt() truncates, e.g. 1.5 px
     * becomes 1.
     */
    val dp1 = 1.dpToPx().toInt()
    val dp6 = 6.dpToPx().toInt()
    val dp12 = 12.dpToPx().toInt()
    val dp16 = 16.dpToPx().toInt()
    val dp18 = 18.dpToPx().toInt()
    val dp20 = 20.dpToPx().toInt()
    val dp32 = 32.dpToPx().toInt()
    val dp34 = 34.dpToPx().toInt()
    val dp36 = 36.dpToPx().toInt()
    val dp56 = 56.dpToPx().toInt()
    val dp114 = 114.dpToPx().toInt()
    val dp272 = 272.dpToPx().toInt()
}
