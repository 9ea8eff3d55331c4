/*
 * Draws a solid red circle centred in the view, with a radius of half the shorter side, so it
 * stays round and fits any box.
 */
package com.torbedor.eva.main.impl.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A red dot over a tab: something new there. */
class RedDotView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }

    override fun onDraw(canvas: Canvas) {
        // For example, a 20×12 view gets a circle of radius 6 at (10, 6), touching the top and
        // bottom edges.
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
