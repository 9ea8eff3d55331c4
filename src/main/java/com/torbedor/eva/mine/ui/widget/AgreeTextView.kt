/*
 * Shows a fixed consent sentence in which the two bracketed agreement titles are tappable black
 * spans with no underline. The init block styles the view and installs the spans through setText.
 * A tap on either span reaches agreementClick, which picks that agreement's URL and title and asks
 * the web provider found through Router to open it. LinkMovementMethod is what delivers touches to
 * the spans.
 */
package com.torbedor.eva.mine.ui.widget

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.torbedor.base.bean.quickClickIntercept
import com.torbedor.eva.mine.constant.AgreementType
import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.web.api.IWebProvider
import com.torbedor.router.api.Router

//用户协议和隐私政策的textView

class AgreeTextView(context: Context) : AppCompatTextView(context) {

  init {
    setTextColor(Color.parseColor("#8C000000"))
    textSize = 12f
    gravity = Gravity.TOP or Gravity.LEFT
    setText(this)
  }

  /**
   * The whole lookup and open runs inside quickClickIntercept.
   */
  private fun agreementClick(type: AgreementType) {
    quickClickIntercept {
      // If the lookup returns null or an object that is not an IWebProvider, the safe cast gives
      // null and the tap opens nothing.
      val provider = Router.getInstance().getProvider("/main/web/provider/") as? IWebProvider
      // Any type other than PRIVACY_AGREEMENT gets the user agreement URL and title.
      var url = if (type == AgreementType.PRIVACY_AGREEMENT) {
        "https://agreement.example/agreement-service/formal/603da5d2-ff04-4fc0-8e94-4f6a559eb98a.html"
      } else {
        "https://agreement.example/agreement-service/formal/3147bbe0-94a5-4586-8097-d31d21e906f8.html"
      }
      val title = if (type == AgreementType.PRIVACY_AGREEMENT) "隐私政策" else "用户协议"
      provider?.startToH5(url, title)
    }
  }

  private fun setText(tv: TextView) {
    val str = "我已阅读并同意《用户协议》和《隐私政策》"
    val span = SpannableStringBuilder(str)
    // The offsets 7 until 13 (end exclusive) cover 《用户协议》 with its brackets; they are hard-coded,
    // so any change to str needs them recounted.
    span.setSpan(object : ClickableSpan() {
      override fun onClick(view: View) {
        agreementClick(AgreementType.USER_AGREEMENT)
      }

      override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // Replaces the default link colour with black; the super call keeps the rest of the
        // default link state.
        ds.color = context.resources.getColor(R.color.black)
        ds.isUnderlineText = false
      }
    }, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    // The offsets 14 until 20 cover 《隐私政策》; index 13 is the 和 between the two titles.
    span.setSpan(object : ClickableSpan() {
      override fun onClick(view: View) {
        agreementClick(AgreementType.PRIVACY_AGREEMENT)
      }

      override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = context.resources.getColor(R.color.black)
        ds.isUnderlineText = false
      }
    }, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    tv.setText(span, TextView.BufferType.SPANNABLE)
    // Without this movement method, touches never reach the ClickableSpans.
    tv.movementMethod = LinkMovementMethod.getInstance() // 必须设置此属性才可点击
    tv.linksClickable = true
  }
}
