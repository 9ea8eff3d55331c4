/*
 * Converts dp to unrounded px with the system display density, and sets or reads a View's
 * visibility; for example, 8.dp at density 2.5 gives 20f.
 */
package com.torbedor.utils.extension

import android.content.res.Resources
import android.view.View

private val density: Float
    get() = Resources.getSystem().displayMetrics.density

/** dp to px. */
val Number.dp: Float
    get() = toFloat() * density

fun getDp(value: Int): Float = value.dp

fun Int.dpToPx(): Float = this.dp

/**
 * Renamed on the JVM because the Int.dpToPx() extension compiles to the same static dpToPx(int).
 */
@JvmName("dpToPxOf")
fun dpToPx(dp: Int): Float = dp.dp

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.visible() {
    visibility = View.VISIBLE
}

val View.isVisible: Boolean
    get() = visibility == View.VISIBLE
