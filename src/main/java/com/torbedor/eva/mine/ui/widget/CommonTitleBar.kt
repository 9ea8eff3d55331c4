/*
 * Builds a 56dp-tall title bar in code, with a bold title spanning the full width and a 56dp
 * square back icon at the top-left. Extra views can be added at the right edge with addRightView.
 * No click action is set on the back icon until setBackClick or setBackIconResource is called.
 * Callers then set the title text, colour and size through setTitle.
 */
package com.torbedor.eva.mine.ui.widget

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.mine.util.dipToPixel
import com.torbedor.utils.extension.dp

class CommonTitleBar(context: Context?) : RelativeLayout(context) {
  private val mTitleTv: TextView
  private val mBackImg: ImageView

  init {
    this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPixel(dip = 56F))

    mTitleTv = TextView(context)
    mTitleTv.textSize = 16f
    mTitleTv.setTextColor(mTitleTv.resources.getColor(R.color.black))
    mTitleTv.gravity = Gravity.CENTER
    mTitleTv.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
    val centerHeight = dipToPixel(dip = 50F)
    // The title spans the full width, so its text is centred on the whole bar rather than on the
    // space beside the icon; it is 50dp tall and centred, leaving 3dp above and below.
    var params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, centerHeight)
    params.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE)
    this.addView(mTitleTv, params)

    mBackImg = ImageView(context)
    mBackImg.setImageResource(R.drawable.black_back_icon)
    mBackImg.scaleType = ImageView.ScaleType.CENTER
    val backSize = dipToPixel(dip = 56F)
    // With no rules, RelativeLayout places the icon at the top-left; it is added after the title,
    // so it is drawn over the title's left end.
    this.addView(mBackImg, LayoutParams(backSize, backSize))
  }

  fun addRightView(view: View) {
    val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    params.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
    params.addRule(CENTER_VERTICAL, RelativeLayout.TRUE)
    // Converted to an Int pixel margin, which drops any fractional part.
    val marginEnd = 16.dp
    params.rightMargin = marginEnd.toInt()
    this.addView(view, params)
  }

  fun setBackClick(onClick: () -> Unit) {
    mBackImg.setOnClickListener { onClick() }
  }

  /**
   * Replaces both the icon and its click action in one call.
   */
  fun setBackIconResource(resources: Int, onClick: () -> Unit) {
    mBackImg.setImageDrawable(context.resources.getDrawable(resources))
    mBackImg.setOnClickListener { onClick() }
  }

  /**
   * The defaults apply on every call, so setTitle(text) alone sets the colour to black_222222 and
   * the size to 18sp, replacing the 16sp set in init.
   */
  fun setTitle(text: String, textColor: Int = context.resources.getColor(R.color.black_222222), textSize: Float = 18F) {
    mTitleTv.text = text
    mTitleTv.setTextColor(textColor)
    mTitleTv.textSize = textSize
  }
}
