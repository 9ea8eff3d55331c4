/*
 * Shows a full-width login panel pinned to the bottom of the screen, with a close button, two
 * login rows and a privacy checkbox. Both constructors run init, which inflates the layout, routes
 * each clickable view to this dialog's onClick, and turns the agreement names in the privacy text
 * into coloured links. Those links open a web page through the router's web provider. The checkbox
 * state is kept in isAgreePrivacy and passed to the listener with each login click, so the caller
 * decides whether to proceed. Outside touches and back cannot dismiss it; close and back only
 * notify the listener, so the caller must dismiss it.
 */
package com.torbedor.eva.main.impl.view

import android.app.Dialog
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.torbedor.eva.main.impl.R
import com.torbedor.eva.web.api.IWebProvider
import com.torbedor.incentive.redpackage.base.Constant.AgreementType
import com.torbedor.router.api.Router

/**
 * 底部登录弹框
 */
class HalfLoginDialog : Dialog, View.OnClickListener {

    //显示的内容布局
    private var dialogRootView: View? = null

    ///隐私政策是否勾选 true 选中 ， false  未选中
    private var isAgreePrivacy = false
    private var privacyCheckBox: CheckBox? = null
    private var textPrivacy: TextView? = null
    /**
     * Receives close and login clicks; while it is null those clicks do nothing, since every call
     * goes through a safe call.
     */
    private var onButtonClick: OnButtonClickListener? = null

    /**
     * The login methods receive the current agreement flag so the caller can require agreement
     * before logging in.
     */
    interface OnButtonClickListener {
        fun onCloseClick()
        fun onPhoneLoginClick(isAgreePrivacy: Boolean)
        fun onWeiXinLoginClick(isAgreePrivacy: Boolean)
    }

    fun setOnButtonClickListener(onButtonClick: OnButtonClickListener?) {
        this.onButtonClick = onButtonClick
    }

    /**
     * Opens the privacy policy page for PRIVACY_AGREEMENT and the user agreement page for any
     * other type, each with a matching title; if no IWebProvider is registered at that router
     * path, the cast yields null and nothing opens.
     */
    private fun agreementClick(type: AgreementType) {

        /**打开隐私政策或者用户协议**/
        (Router.getInstance()
            .getProvider("/main/web/provider/") as? IWebProvider)?.startToH5(
            if (type == AgreementType.PRIVACY_AGREEMENT) {
                "https://agreement.example/formal/privacy.html"
            } else {
                "https://agreement.example/formal/user.html"

            }, if (type == AgreementType.PRIVACY_AGREEMENT) {
                "隐私政策"
            } else {
                "用户协议"
            }
        )
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        init(context)
    }

    /**
     * 初始化
     */
    private fun init(context: Context) {
        val inflater = LayoutInflater.from(context)
        dialogRootView = inflater.inflate(R.layout.dialog_half_login, null, false)
        // setContentView needs a non-null View, hence the assertion right after inflating; because
        // there is no parent, the root's XML layout params are ignored, and the window attributes
        // below size the panel instead.
        setContentView(dialogRootView!!)
        privacyCheckBox = dialogRootView?.findViewById(R.id.check_agree_privacy)
        privacyCheckBox?.setOnClickListener(this)
        textPrivacy = dialogRootView?.findViewById(R.id.tv_privacy)
        dialogRootView?.findViewById<LinearLayout?>(R.id.li_login_wx)?.setOnClickListener(this)
        dialogRootView?.findViewById<LinearLayout?>(R.id.li_login_phone)?.setOnClickListener(this)

        dialogRootView?.findViewById<View>(R.id.iv_close)?.setOnClickListener(this)
        // Must run after textPrivacy is looked up, because it reads that view's text to place the
        // link spans.
        updatePrivacyTextColor(context)
        window?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                context, R.drawable.translucent_bg
            )
        )
        window?.setWindowAnimations(R.style.BottomDialogAnimation)//添加动画
        // Window attributes are copied out, edited and assigned back so they take effect.
        val lp: WindowManager.LayoutParams = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT //设置宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.BOTTOM
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
        window!!.attributes = lp
        setCanceledOnTouchOutside(false)
        // Together with the onBackPressed override, this means the dialog closes only when the
        // caller reacts to onCloseClick.
        setCancelable(false)
    }

    /**
     * 隐私政策/用户协议 设置高亮
     */
    private fun updatePrivacyTextColor(context: Context) {
        // Works on the text set in the layout; a missing or empty text leaves the view untouched.
        val text = textPrivacy?.text?.toString()
        if (text.isNullOrEmpty()) return
        val spannableString = SpannableString(text)
        val userStr = "《用户协议》"
        val privacyStr = "《隐私政策》"
        // Only the first occurrence of each bracketed name is styled; for example, in
        // 我已阅读《用户协议》和《隐私政策》 userStart is 4 and the span covers 4 up to 10, and privacyStart is 11
        // with the span ending at 17.
        val userStart = text.indexOf(userStr)
        val privacyStart = text.indexOf(privacyStr)

        val textColor = ContextCompat.getColor(context, R.color.color_D9000000)
        if (userStart != -1) {
            spannableString.setSpan(
                ForegroundColorSpan(textColor),
                userStart,
                userStart + userStr.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // ClickableSpan's default draw state applies the link colour and an underline, so
            // updateDrawState resets the colour and removes the underline to match the colour
            // span.
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {


                    agreementClick(AgreementType.USER_AGREEMENT)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = textColor
                    ds.isUnderlineText = false
                }
            }, userStart, userStart + userStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (privacyStart != -1) {
            spannableString.setSpan(
                ForegroundColorSpan(textColor),
                privacyStart,
                privacyStart + privacyStr.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {

                    agreementClick(AgreementType.PRIVACY_AGREEMENT)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = textColor
                    ds.isUnderlineText = false
                }
            }, privacyStart, privacyStart + privacyStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }


        textPrivacy?.text = spannableString
        // Without LinkMovementMethod, taps on the text would not reach the ClickableSpan onClick
        // methods.
        textPrivacy?.movementMethod = LinkMovementMethod.getInstance()
    }


    fun isAgreePrivacy(): Boolean {
        return isAgreePrivacy
    }

    /**
     * Sets both the stored flag and the checkbox, so the UI and the value passed to the login
     * callbacks match.
     */
    fun setAgreePrivacy() {
        isAgreePrivacy = true
        privacyCheckBox?.isChecked = true
    }

    fun setAgreePrivacy(isAgreePrivacy: Boolean) {
        this.isAgreePrivacy = isAgreePrivacy
    }

    /**
     * Does not call super, so back never dismisses the dialog itself; it acts like the close
     * button.
     */
    override fun onBackPressed() {
        onButtonClick?.onCloseClick()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.iv_close) {
            onButtonClick?.onCloseClick()
        } else if (v.id == R.id.check_agree_privacy) {
            // The checkbox has already toggled when its click listener runs, so isChecked gives
            // the new state.
            isAgreePrivacy = privacyCheckBox?.isChecked ?: false
        } else if (v.id == R.id.li_login_wx) {
            // Login clicks are not blocked here when the flag is false; the flag is forwarded for
            // the listener to check.
            onButtonClick?.onWeiXinLoginClick(isAgreePrivacy)
        } else if (v.id == R.id.li_login_phone) {

            onButtonClick?.onPhoneLoginClick(isAgreePrivacy)
        }


    }
}
