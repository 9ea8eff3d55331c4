/*
 * Draws the view's text twice, first fully in orange and then in white clipped to the left share
 * of the width set by the progress, so the text looks filled from left to right. setProgress
 * clamps the value and calls invalidate. onDraw then reads currentProgress and copies the view's
 * text size and typeface into both paints on every pass. At 100 the normal TextView drawing takes
 * over, with white text.
 */
package com.torbedor.eva.mine.ui.softupdate.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class ProgressTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Percent filled, kept within 0..100 by setProgress and read only in onDraw.
     */
    private var currentProgress = 0

    // 用于测量文本尺寸
    private val textBounds = Rect()

    // 背景色（橙色）
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF8D2A")
    }

    // 前景色（白色）
    private val foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }

    init {
        backgroundPaint.strokeWidth = 1f
        backgroundPaint.style = Paint.Style.FILL_AND_STROKE
        foregroundPaint.strokeWidth = 1f
        foregroundPaint.style = Paint.Style.FILL_AND_STROKE
        // 设置画笔样式（可根据需求调整宽度等）
        paint.strokeWidth = 1f
        paint.style = Paint.Style.FILL_AND_STROKE
    }

    override fun onDraw(canvas: Canvas) {
        // Copied on every draw so both custom paints follow any later setTextSize or setTypeface
        // on the view.
        backgroundPaint.textSize = this.textSize
        backgroundPaint.typeface = typeface
        foregroundPaint.textSize = this.textSize
        foregroundPaint.typeface = typeface

        val text = text.toString()

        // From 100 on, the normal TextView drawing is used with the text colour set to white (it
        // sets the base paint's colour), so a finished bar shows plain white text.
        if (currentProgress >= 100) {
            setTextColor(Color.WHITE)
            super.onDraw(canvas)
            return
        }

        // 1. 计算文本位置（居中）
        backgroundPaint.getTextBounds(text, 0, text.length, textBounds)
        // Centred from the measured glyph bounds: a 200px-wide view with text bounds 80px wide
        // gives textX = 100 - 40 = 60, and the baseline sits half the text height below the
        // middle.
        val textX = width / 2f - textBounds.width() / 2f
        val textY = height / 2f + textBounds.height() / 2f

        // 2. 绘制完整的背景色文本（橙色）
        canvas.drawText(text, textX, textY, backgroundPaint)

        // 3. 根据进度绘制进度色文本（白色）
        val progressWidth = width * (currentProgress / 100f)
        if (progressWidth > 0) {
            // 限制绘制区域为进度区域
            canvas.save()
            canvas.clipRect(0f, 0f, progressWidth, height.toFloat())
            // 绘制进度色文本
            canvas.drawText(text, textX, textY, foregroundPaint)
            canvas.restore()
        }
    }

    // 设置进度（0-100）
    fun setProgress(progress: Int) {
        currentProgress = progress.coerceIn(0, 100) // 限制在0-100之间
        invalidate() // 触发重绘
    }
}
