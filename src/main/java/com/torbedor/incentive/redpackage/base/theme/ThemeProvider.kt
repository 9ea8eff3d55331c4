package com.torbedor.incentive.redpackage.base.theme

import com.torbedor.incentive.redpackage.R

/**
 * Finds the app's themes by their R name (e.g. "Theme_MaterialComponents" from the material
 * library), for code that sets a theme on a context it did not create.
 */
class ThemeProvider private constructor() {

    /** The style id named [name] in R.style, or 0 when there is no such style. */
    fun getThemeIdByName(name: String): Int =
        try {
            R.style::class.java.getField(name).getInt(null)
        } catch (e: NoSuchFieldException) {
            0
        }

    companion object {
        private val instance = ThemeProvider()

        @JvmStatic
        fun getInstance(): ThemeProvider = instance
    }
}
