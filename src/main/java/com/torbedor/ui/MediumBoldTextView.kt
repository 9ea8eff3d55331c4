package com.torbedor.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView whose glyphs are drawn with a thin outline, so the text looks between regular and
 * bold whatever the font.
 */
open class MediumBoldTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas) {
        // The outline grows with the text size: 0.03 of it, e.g. 1.5 px at 50 px.
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = textSize * STROKE_RATIO
        super.onDraw(canvas)
    }

    private companion object {
        const val STROKE_RATIO = 0.03f
    }
}
