/*
 * Draws one bold red string centred both ways, sized to the text plus padding. Setting text makes
 * the view measure and draw itself again.
 */
package com.torbedor.incentive.redpackage.view.ticker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A line of text, such as an amount, drawn centred in the view. */
class TickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF3B30")
        textSize = resources.displayMetrics.scaledDensity * 40
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    var text: String = ""
        set(value) {
            field = value
            // The width depends on the text's measured length, so invalidate alone would keep the
            // old size.
            requestLayout()
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = paint.measureText(text).toInt() + paddingLeft + paddingRight
        val height = (paint.fontMetrics.descent - paint.fontMetrics.ascent).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // The baseline is shifted so the glyph box sits in the middle. Ascent is negative, so
        // ascent -40 and descent 10 at height 100 give y = 50 + 15 = 65.
        canvas.drawText(text, width / 2f, height / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2, paint)
    }
}
