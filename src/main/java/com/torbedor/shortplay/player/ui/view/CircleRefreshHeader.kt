/*
 * Builds a pull-to-refresh header holding only a ProgressBar centred in it, sized from defRes in
 * dp.
 */
package com.torbedor.shortplay.player.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.simple.SimpleComponent
import com.torbedor.utils.extension.dpToPx

/** The feeds' pull-to-refresh header: a spinning circle [defRes] dp wide. */
class CircleRefreshHeader(context: Context, attrs: AttributeSet?, defStyle: Int, defRes: Int) :
    SimpleComponent(context, attrs, defStyle), RefreshHeader {
    init {
        val size = defRes.dpToPx().toInt()
        addView(ProgressBar(context), RelativeLayout.LayoutParams(size, size).apply { addRule(CENTER_IN_PARENT) })
        // The header is 2.5 times as tall as the circle, e.g. a 40 px circle gives a 100 px
        // minimum height.
        minimumHeight = (size * 2.5f).toInt()
    }
}
