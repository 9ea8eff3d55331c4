/*
 * Dialog base that, in landscape, puts the screen back into full-screen immersive mode after
 * showing or dismissing. show() opens the window with FLAG_NOT_FOCUSABLE set, applies the
 * immersive flags and then clears that flag. dismiss() does nothing when its activity is finishing
 * or destroyed; otherwise it dismisses and posts the immersive step to the UI thread for the top
 * activity's window. The orientation given through setOrientation decides both steps, and the
 * portrait default turns them off.
 */
package com.torbedor.incentive.redpackage.base.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.HandlerUtil

open class BaseDialog : Dialog {

    constructor(context: Context) : super(context)

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        // Only this constructor drops the title bar; the one-argument constructor keeps whatever
        // the theme gives.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * Read by fullScreenImmersive; any value other than ORIENTATION_PORTRAIT enables the immersive
     * flags.
     */
    private var orientation = Configuration.ORIENTATION_PORTRAIT

    private fun fullScreenImmersive(window: Window?) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return
        }
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Hides both status and navigation bars and lays content out beneath them; with sticky
        // immersive a swipe brings the bars back only briefly.
        window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun dismiss() {
        var contextActivity: Activity? = null
        var mContext = context
        // Unwraps just one ContextWrapper level; if the result is not an Activity, the else branch
        // is taken.
        if (mContext is ContextWrapper)
            mContext = mContext.baseContext

        if (mContext is Activity) {
            contextActivity = mContext
        }

        if (contextActivity != null) {
            // A dying activity can no longer host the dialog
            if (contextActivity.isDestroyed || contextActivity.isFinishing) {
                return
            }
            super.dismiss()
            // Targets the top activity in ActivityStack rather than this dialog, whose window has
            // just been removed.
            HandlerUtil.runOnUiThread { fullScreenImmersive(ActivityStack.getInstance().topActivity?.window) }
        } else {
            try {
                // With no known activity the dismissal is guarded; if it throws, the throwable is
                // swallowed and the immersive step is skipped.
                super.dismiss()
                HandlerUtil.runOnUiThread { fullScreenImmersive(ActivityStack.getInstance().topActivity?.window) }
            } catch (th: Throwable) {
            }
        }
    }

    /**
     * Takes effect on the next show() or dismiss(); it does not change a dialog that is already
     * showing.
     */
    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    override fun show() {
        try {
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            super.show()
        } catch (th: Throwable) {
            // A failed show still falls through to the steps below, which then run on a dialog
            // that is not showing.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
        setCanceledOnTouchOutside(false)
        fullScreenImmersive(window)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
}
