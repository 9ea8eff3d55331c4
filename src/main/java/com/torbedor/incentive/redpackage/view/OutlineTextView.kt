/*
 * Draws the text twice: a white stroke first, then the normal fill on top, which leaves a white
 * rim around each glyph.
 */
package com.torbedor.incentive.redpackage.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A TextView whose text has a white outline drawn under it. */
class OutlineTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        // The colour is saved because setTextColor below replaces it, and restoring it keeps the
        // view's own colour for the fill pass and for later frames.
        val fill = currentTextColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = resources.displayMetrics.density * 2
        setTextColor(Color.WHITE)
        super.onDraw(canvas)
        paint.style = Paint.Style.FILL
        setTextColor(fill)
        super.onDraw(canvas)
    }
}
