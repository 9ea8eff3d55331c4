package com.torbedor.incentive.redpackage.base.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

/**
 * A pop built as a view: construction inflates [getLayoutId] into it and calls [initView], so a
 * subclass can fill its views before [show]. [show] puts the view into its [dialog], styled by
 * [setWindowStyle] and [onDialogSet], and dismisses it after [showDuration] ms when that is above 0.
 */
abstract class BaseDialogView(context: Context) : FrameLayout(context) {

    /** Set before [dismiss] when the pop closes because another page opens. */
    var isDismissByToOtherPage = false

    private var showing = false
    private var showOrDismissListener: OnShowOrDismissListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val autoDismiss = Runnable { dismiss() }

    /** The dialog this view shows in, made on first use. */
    val dialog: BaseDialog by lazy {
        BaseDialog(context, android.R.style.Theme_Dialog).also {
            it.setContentView(this)
            // Back key or a touch outside: the pop is cancelled, not dismissed.
            it.setOnCancelListener {
                mainHandler.removeCallbacks(autoDismiss)
                showing = false
                showOrDismissListener?.onCancel()
            }
        }
    }

    /** The orientation (Configuration.ORIENTATION_*) of the screen the pop shows on. */
    val orientation: Int get() = context.resources.configuration.orientation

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

    /** Called with the dialog once this view is its content, before it shows. */
    open fun onDialogSet(dialog: BaseDialog?) {
    }

    /** How long the pop stays up in ms; 0 or less keeps it until it is dismissed. */
    open fun showDuration(): Int = 0

    fun setOnShowOrDismissListener(listener: OnShowOrDismissListener) {
        showOrDismissListener = listener
    }

    /** True from [show] until the pop is dismissed or cancelled. */
    fun isShowing(): Boolean = showing

    open fun show() {
        setWindowStyle(dialog)
        onDialogSet(dialog)
        dialog.show()
        showing = true
        showOrDismissListener?.onShow()
        if (showDuration() > 0) {
            mainHandler.postDelayed(autoDismiss, showDuration().toLong())
        }
    }

    open fun dismiss() {
        if (!showing) return
        showing = false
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
