package com.torbedor.eva.main.impl.util

import android.app.Activity
import com.torbedor.base.permission.PermissionHead
import com.torbedor.eva.main.impl.R

/** The banner that says why a permission is asked, shown while the system asks for it. */
object PermissionUtils {
    fun showPrivacyPopupWindow(activity: Activity) {
        PermissionHead.showReadPhoneStateTip(activity, activity.getString(R.string.main_phone_state_tip))
    }

    fun dismissPrivacyPopupWindow() {
        PermissionHead.removeView()
    }
}
