package com.torbedor.eva.mine.ui.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.torbedor.eva.mine.impl.R

/** Asks before logging out; [onConfirm] runs only on the logout button. */
class LogoutDialog(context: Activity, onConfirm: () -> Unit) : AlertDialog(context) {
    init {
        setMessage(context.getString(R.string.logout_confirm))
        setButton(BUTTON_POSITIVE, context.getString(R.string.logout_text)) { _, _ -> onConfirm() }
        setButton(BUTTON_NEGATIVE, context.getString(R.string.mine_cancel)) { _, _ -> }
    }
}
