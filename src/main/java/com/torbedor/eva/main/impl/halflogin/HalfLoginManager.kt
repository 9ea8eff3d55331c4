/*
 * Tracks one half-screen login dialog through a weak reference, keeps it when the same Activity
 * asks again, and otherwise dismisses it before showing a new one. The close button either refuses
 * with a toast, when the config provider forbids closing, or dismisses the dialog. A login button
 * without privacy agreement opens the verify dialog first; agreeing there marks the tracked dialog
 * as agreed and then calls gotoLogin. Any login result dismisses the dialog. The dismiss listener
 * clears the reference only while it still points at that same dialog.
 */
package com.torbedor.eva.main.impl.halflogin

import android.app.Activity
import android.os.Bundle
import com.torbedor.base.router.ProviderLoginCallback
import com.torbedor.base.router.mine
import com.torbedor.base.utils.DailyCountUtil
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.eva.main.impl.view.HalfLoginDialog
import com.torbedor.eva.main.impl.view.VerifyCheckDialog
import com.torbedor.incentive.redpackage.base.Constant
import com.torbedor.utils.ToastUtil
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * 半屏登录弹窗管理
 */
object HalfLoginManager {

    /**
     * Weak, so a closed dialog and its Activity can be collected; null until the first show.
     */
    private var dialogRef: WeakReference<HalfLoginDialog>? = null


    @JvmStatic
    fun isShowing(): Boolean {
        // False when nothing was shown, the dialog was collected, or it is closed.
        return dialogRef?.get()?.isShowing == true
    }

    @JvmStatic
    fun dismiss() {
        dialogRef?.get()?.let { if (it.isShowing) it.dismiss() }
        // Clearing here also covers a dialog that was tracked but no longer showing, where the
        // dismiss listener would not run.
        dialogRef?.clear()
    }

    @JvmStatic
    fun show(activity: Activity?) {
        // A dialog cannot be shown on a dying Activity's window, so the call returns and the
        // current reference is left unchanged.
        if(activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }
        // 如果当前已经显示，且上下文是同一个Activity，则不重复弹出
        val currentDialog = dialogRef?.get()
        // A dialog showing on a different Activity falls through and is replaced.
        if (currentDialog != null && currentDialog.isShowing && currentDialog.context == activity) {
            return
        }

        // 否则，关闭之前的并弹出新的
        dismiss()

        HalfLoginDialog(activity).apply {
            setOnButtonClickListener(object : HalfLoginDialog.OnButtonClickListener {
                override fun onCloseClick() {
                    // A null provider counts as allowing the dialog to close.
                    if (IABConfigProvider.getOrNull()?.isForbidCloseHalfLoginDialog() == true) {
                        ToastUtil.centerShow("不登录暂时\n无法继续使用趣看鹅APP")
                    } else {
                        HalfLoginManager.dismiss()
                    }
                }

                override fun onPhoneLoginClick(isAgreePrivacy: Boolean) {
                    if (!isAgreePrivacy) {
                        // Login type 0 is passed on unchanged to the verify dialog and then to
                        // gotoLogin; the WeChat button uses 1.
                        showVerifyCheckDialog(activity, 0)
                        return
                    }
                    gotoLogin( 0)

                }

                override fun onWeiXinLoginClick(isAgreePrivacy: Boolean) {
                    if (!isAgreePrivacy) {
                        showVerifyCheckDialog(activity, 1)
                        return
                    }
                    gotoLogin( 1)
                }
            })

            setOnShowListener {
                DailyCountUtil.increment(Constant.KEY_HALF_LOGIN_SHOW_COUNT)
            }
            setOnDismissListener {
                // Cleared here so isShowing() reports false once the dialog is closed by any path;
                // a replaced dialog's late dismiss leaves the new dialog's reference.
                if (dialogRef?.get() === this) dialogRef?.clear()
            }
            // dialogRef is assigned only after show() returns, so a show() that throws leaves no
            // reference behind.
            show()

            dialogRef = WeakReference(this)
        }

    }


    fun showVerifyCheckDialog(activity: Activity, loginType:Int) {

        // A new one on every call, kept by its window only, so no closed Activity is held here.
        VerifyCheckDialog(activity).apply {

            setOnButtonClickListener(object : VerifyCheckDialog.OnButtonClickListener {
                override fun onAgree() {
                    // If the half dialog is already gone, only the login step runs.
                    dialogRef?.get()?.setAgreePrivacy()
                    gotoLogin(loginType)
                }

                // Disagreeing closes nothing here, and the half dialog stays as it was.
                override fun onDisagree() {
                }

            })

            show()
        }
    }

    fun gotoLogin(loginType:Int) {
        // The bundle carries loginType, which is 0 or 1 from the buttons.
        mine().jumpToLogin(
            Bundle().apply {
                putBoolean("autoLogin", true)
                putInt("loginType", loginType)
            }, false, object : ProviderLoginCallback {
                override fun onLoginResult(result: JSONObject?) {
                    // Every result, including null, closes the dialog; dismiss does nothing when
                    // no dialog is tracked.
                    dismiss()
                }
            }
        )
    }

}
