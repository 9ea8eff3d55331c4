/*
 * Builds a confirmation dialog body entirely in code, stacked vertically: a bold title, a message
 * in which the two bracketed agreement titles are tappable, then a confirm view and a cancel view.
 * The constructor callbacks are wired straight into the children. Tapping either agreement span
 * reports its Constant.AgreementType through agreementClick. The confirm view calls onAgree and
 * the cancel view calls onDisagree. The only view kept in a field is the message TextView, and the
 * caller owns whatever dialog or window hosts this layout.
 */
package com.torbedor.eva.main.impl.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.torbedor.eva.main.impl.R
import com.torbedor.incentive.redpackage.base.Constant
import com.torbedor.utils.Util

class VerifyCheckDialogLayout(context: Context, val agreementClick: (type: Constant.AgreementType) -> Unit, onAgree: () -> Unit, onDisagree: () -> Unit) : LinearLayout(context) {

    /**
     * Assigned once in init and then passed to setText, which attaches the clickable spans to it.
     */
    private lateinit var mMessageTv: TextView

    init {
        orientation = VERTICAL
        // These 35dp side margins only apply while this view keeps these params; a parent that
        // adds it with its own LayoutParams replaces them.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.leftMargin = Util.dipToPixel2(35)
        params.rightMargin = Util.dipToPixel2(35)
        layoutParams = params
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(Color.TRANSPARENT)

        setBackgroundResource(R.drawable.shape_dialog_confirm)
        var titleMessage = TextView(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
            text = "服务协议及隐私政策"
            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            setTextColor(context.resources.getColor(R.color.black))
            setLineSpacing(0f, 1.5f)
            setHighlightColor(Color.TRANSPARENT)
        }
        // Each child gets MATCH_PARENT width, so the horizontal gravity set above matters only
        // through each child's own gravity and margins.
        addView(titleMessage, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = Util.dipToPixel2(19)
        })

        mMessageTv = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setBackgroundColor(Color.WHITE)
            setTextColor(context.resources.getColor(R.color.color_8C000000))
            setLineSpacing(0f, 1.5f)
            // A transparent highlight stops a tapped ClickableSpan from painting a coloured
            // selection block behind the link text.
            setHighlightColor(Color.TRANSPARENT)
        }
        // Spans and the movement method are set up here, before the view is added, so the message
        // is clickable as soon as it is shown.
        setText(mMessageTv)
        addView(mMessageTv, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = Util.dipToPixel2(20)
            rightMargin = Util.dipToPixel2(20)
            topMargin = Util.dipToPixel2(30)
        })

        // The confirm and cancel views are fixed at 48dp tall through their LayoutParams, and each
        // click goes straight to the matching constructor callback with no dismissal done here.
        val buttonSure = TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.base_button)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
            text = "同意并登录"
            height = Util.dipToPixel2(48)

            setOnClickListener { onAgree() }
        }
        addView(buttonSure, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(48)).apply {
            leftMargin = Util.dipToPixel2(20)
            rightMargin = Util.dipToPixel2(20)
            topMargin = Util.dipToPixel2(32)
        })

        val buttonCancel = TextView(context).apply {
            setTextColor(context.resources.getColor(R.color.color_8C000000))
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
            text = "取消"
            setBackgroundResource(R.drawable.bg_login_by_phone_button)

            setOnClickListener { onDisagree() }
        }
        addView(buttonCancel, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(48)).apply {
            leftMargin = Util.dipToPixel2(20)
            rightMargin = Util.dipToPixel2(20)
            topMargin = Util.dipToPixel2(16)
            bottomMargin = Util.dipToPixel2(24)

        })


    }

    private fun setText(tv: TextView) {

        val string = "请阅读并同意趣看鹅《用户协议》和《隐私协议政策》"
        val spanStyle = SpannableStringBuilder(string)
        // indexOf returns -1 when the bracketed title is not in the string, so the guard below
        // skips the span instead of passing a negative start to setSpan.
        var startIndex: Int = string.indexOf("《用户协议》")

        if (startIndex != -1) {
            // The span covers the title together with its brackets, from startIndex up to
            // startIndex plus the token length. EXCLUSIVE_EXCLUSIVE keeps text inserted at either
            // edge outside the link.
            spanStyle.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    agreementClick(Constant.AgreementType.USER_AGREEMENT)
                }

                // super applies the default link colour and underline, and the two lines after it
                // override both, so the link is drawn black with no underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.setColor(context.resources.getColor(R.color.black))
                    ds.isUnderlineText = false
                }
            }, startIndex, startIndex + "《用户协议》".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The same variable is reused for the second token's position and is checked against -1
        // the same way.
        startIndex = string.indexOf("《隐私协议政策》")
        if (startIndex != -1) {
            spanStyle.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    agreementClick(Constant.AgreementType.PRIVACY_AGREEMENT)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.setColor(context.resources.getColor(R.color.black))
                    ds.isUnderlineText = false
                }
            }, startIndex, startIndex + "《隐私协议政策》".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The SPANNABLE buffer type keeps the spans on the text. Without LinkMovementMethod,
        // touches never reach ClickableSpan.onClick, so neither agreement callback would fire.
        tv.setText(spanStyle, TextView.BufferType.SPANNABLE)
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.setLinksClickable(true)
    }

}
