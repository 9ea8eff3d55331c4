/*
 * Sets a view visible or gone, and does nothing when the view is null.
 */
package com.torbedor.utils

import android.view.View

object ViewUtil {
    @JvmStatic
    fun showView(v: View?) {
        v?.visibility = View.VISIBLE
    }

    @JvmStatic
    fun goneView(v: View?) {
        v?.visibility = View.GONE
    }
}
