/*
 * Shows a bottom sheet that asks the user to agree or disagree, built in code around
 * VerifyCheckDialogLayout. init wraps that layout in a FrameLayout that pads its bottom by the
 * system-bar inset, then makes the window full width at the bottom. The layout's three lambdas
 * call back here. Agreement taps open a web page through the router's web provider. Agree and
 * disagree dismiss the dialog and notify the listener set with setOnButtonClickListener.
 */
package com.torbedor.eva.main.impl.view

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.torbedor.base.bean.quickClickIntercept
import com.torbedor.eva.main.impl.R
import com.torbedor.eva.web.api.IWebProvider
import com.torbedor.incentive.redpackage.base.Constant.AgreementType
import com.torbedor.router.api.Router

class VerifyCheckDialog : Dialog {

    /**
     * 按钮点击监听回调
     */
    private var onButtonClick: OnButtonClickListener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        init(context)
    }

    /**
     * Picks the privacy policy page for PRIVACY_AGREEMENT and the user agreement page otherwise,
     * with a matching title; the call runs inside quickClickIntercept, and nothing opens if no
     * IWebProvider is registered at the path.
     */
    private fun agreementClick(type: AgreementType) {
        quickClickIntercept {
            (Router.getInstance()
                .getProvider("/main/web/provider/") as? IWebProvider)?.startToH5(
                if (type == AgreementType.PRIVACY_AGREEMENT) "https://agreement.example/formal/privacy.html"
                else "https://agreement.example/formal/user.html",
                if (type == AgreementType.PRIVACY_AGREEMENT) "隐私政策"
                else "用户协议"
            )
        }
    }


    /**
     * 初始化
     */
    private fun init(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the window extend under the system bars, which is why the container below adds
            // the bottom inset itself as padding.
            window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        val frameLayout = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
            setPadding(0, 0, 0, 0)

            // 处理insets
            setOnApplyWindowInsetsListener { v, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From API 30 the bottom inset comes from the system-bars type; older versions
                    // use systemWindowInsetBottom. Only the bottom padding changes; for example, a
                    // 48 px navigation bar gives 48 px of bottom padding.
                    val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
                    v.setPadding(
                        v.paddingLeft,
                        v.paddingTop,
                        v.paddingRight,
                        systemBars.bottom
                    )
                } else {
                    v.setPadding(
                        v.paddingLeft,
                        v.paddingTop,
                        v.paddingRight,
                        insets.systemWindowInsetBottom
                    )
                }
                // The insets are returned unchanged, so child views still receive them.
                insets
            }
        }

        // 添加实际内容
        val contentView = VerifyCheckDialogLayout(
            context,
            agreementClick = {
                // 响应协议点击
                agreementClick(it)
            },
            onAgree = {
                onButtonClick?.onAgree()
                dismiss()
            },
            onDisagree = {
                dismiss()
                onButtonClick?.onDisagree()
            }
        ).apply {
            // Bottom gravity keeps the content at the container's bottom edge.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
        }

        // 将内容添加到容器中
        frameLayout.addView(contentView)


        setContentView(frameLayout)

        window?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                context, R.drawable.translucent_bg
            )
        )
        window?.setWindowAnimations(R.style.BottomDialogAnimation)//添加动画
        // Edited attributes are assigned back so the window applies them: full width, content
        // height, bottom aligned, sub-panel window type.
        window!!.attributes.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.BOTTOM
            type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
        }.let {
            window!!.attributes = it
        }



        // Outside touches do not close it, but setCancelable is not called, so back still cancels
        // the dialog without calling either listener method.
        setCanceledOnTouchOutside(false)
    }


    /**
     * onAgree is called before the dismiss and onDisagree after it; either way the dialog
     * dismisses itself, so the listener need not do so.
     */
    interface OnButtonClickListener {
        fun onAgree()

        fun onDisagree()
    }

    fun setOnButtonClickListener(onButtonClick: OnButtonClickListener?) {
        this.onButtonClick = onButtonClick
    }

}
