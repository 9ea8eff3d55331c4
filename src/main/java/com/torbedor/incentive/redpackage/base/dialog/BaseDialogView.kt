package com.torbedor.incentive.redpackage.base.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

/**
 * A pop built as a view: construction inflates [getLayoutId] into it and calls [initView], so a
 * subclass can fill its views before [show]. [show] puts the view into a [BaseDialog], styled by
 * [setWindowStyle], and dismisses it after [showDuration] ms when that is above 0.
 */
abstract class BaseDialogView(context: Context) : FrameLayout(context) {

    /** Set before [dismiss] when the pop closes because another page opens. */
    var isDismissByToOtherPage = false

    private var dialog: BaseDialog? = null
    private var showOrDismissListener: OnShowOrDismissListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val autoDismiss = Runnable { dismiss() }

    init {
        val contentView = LayoutInflater.from(context).inflate(getLayoutId(), this, false)
        addView(contentView)
        initView(contentView)
    }

    abstract fun getLayoutId(): Int

    abstract fun initView(contentView: View?)

    /** Window size, position and animations of [dialog], set before it shows. */
    open fun setWindowStyle(dialog: BaseDialog) {
    }

    /** How long the pop stays up in ms; 0 or less keeps it until it is dismissed. */
    open fun showDuration(): Int = 0

    fun setOnShowOrDismissListener(listener: OnShowOrDismissListener) {
        showOrDismissListener = listener
    }

    open fun show() {
        val dialog = BaseDialog(context, android.R.style.Theme_Dialog)
        dialog.setContentView(this)
        // Back key or a touch outside: the pop is cancelled, not dismissed.
        dialog.setOnCancelListener {
            mainHandler.removeCallbacks(autoDismiss)
            this.dialog = null
            showOrDismissListener?.onCancel()
        }
        setWindowStyle(dialog)
        this.dialog = dialog
        dialog.show()
        showOrDismissListener?.onShow()
        if (showDuration() > 0) {
            mainHandler.postDelayed(autoDismiss, showDuration().toLong())
        }
    }

    open fun dismiss() {
        val dialog = dialog ?: return
        this.dialog = null
        mainHandler.removeCallbacks(autoDismiss)
        dialog.dismiss()
        showOrDismissListener?.onDismiss(isDismissByToOtherPage)
    }

    interface OnShowOrDismissListener {
        fun onShow()

        /** [isGotoOtherPage]: the pop closed because another page opens. */
        fun onDismiss(isGotoOtherPage: Boolean)

        fun onCancel()
    }
}
