package com.torbedor.shortplay.player.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text shown on [setCollapsedMaxLine] lines (ellipsized, in the collapsed colour) until tapped,
 * then whole; each tap turns it over and tells the [OnCollapsedListener].
 */
class ExpandTextView(context: Context) : AppCompatTextView(context) {
    private var collapsedMaxLine = 1
    private var collapsedColor: Int? = null
    private var expandedColors: ColorStateList? = null
    private var collapsed = true
    private var listener: OnCollapsedListener? = null

    interface OnCollapsedListener {
        fun onCollapsed(collapsed: Boolean)
    }

    init {
        ellipsize = TextUtils.TruncateAt.END
        setOnClickListener {
            setCollapsed(!collapsed)
            listener?.onCollapsed(collapsed)
        }
    }

    fun setCollapsedMaxLine(lines: Int) {
        collapsedMaxLine = lines
        if (collapsed) maxLines = lines
    }

    fun setCollapsedColor(color: Int) {
        collapsedColor = color
    }

    fun setOnCollapsedListener(listener: OnCollapsedListener) {
        this.listener = listener
    }

    fun setSourceText(text: String) {
        this.text = text
    }

    fun setCollapsed(collapsed: Boolean) {
        this.collapsed = collapsed
        maxLines = if (collapsed) collapsedMaxLine else Int.MAX_VALUE
        val color = collapsedColor ?: return
        if (collapsed) {
            expandedColors = expandedColors ?: textColors
            setTextColor(color)
        } else {
            expandedColors?.let { setTextColor(it) }
        }
    }

    companion object {
        /** Block-data key: the description was tapped collapsed (true) or expanded (false). */
        const val KEY_CLICK_COLLAPSED_TOGGLE = "key_click_collapsed_tougle"
    }
}
