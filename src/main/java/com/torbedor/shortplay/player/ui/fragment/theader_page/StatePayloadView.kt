package com.torbedor.shortplay.player.ui.fragment.theader_page

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/** A theater page's line telling its content's state: loading, empty, failed, or hidden ([NONE]). */
class StatePayloadView(context: Context) : AppCompatTextView(context) {
    init {
        gravity = Gravity.CENTER
        visibility = View.GONE
    }

    /** Dark text for a light background, else light text. */
    fun updateLight(light: Boolean) {
        setTextColor(if (light) Color.DKGRAY else Color.LTGRAY)
    }

    fun show(state: String) {
        text = when (state) {
            LOADING -> "加载中…"
            EMPTY -> "暂无内容"
            ERROR -> "加载失败，请稍后重试"
            else -> ""
        }
        visibility = if (state == NONE) View.GONE else View.VISIBLE
    }

    companion object {
        const val NONE = "NONE"
        const val LOADING = "LOADING"
        const val EMPTY = "EMPTY"
        const val ERROR = "ERROR"
    }
}
