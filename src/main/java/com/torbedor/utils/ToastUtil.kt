/*
 * Shows short toasts on the context kept by ContextUtils, so ContextUtils.init must have run or
 * getContext throws. Each call goes through HandlerUtil.runOnUiThread, which shows the toast at
 * once when already on the handler's thread and posts it otherwise.
 */
package com.torbedor.utils

import android.view.Gravity
import android.widget.Toast
import androidx.annotation.StringRes

/** Toasts on the application context; safe to call from any thread. */
object ToastUtil {
    @JvmStatic
    fun showShort(msg: String) {
        HandlerUtil.runOnUiThread {
            Toast.makeText(ContextUtils.getContext(), msg, Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun centerShow(msg: String) {
        HandlerUtil.runOnUiThread {
            Toast.makeText(ContextUtils.getContext(), msg, Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.CENTER, 0, 0)
            }.show()
        }
    }

    @JvmStatic
    fun centerShow(@StringRes resId: Int) {
        centerShow(ContextUtils.getContext().getString(resId))
    }
}
