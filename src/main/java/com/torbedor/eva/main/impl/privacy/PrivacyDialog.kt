package com.torbedor.eva.main.impl.privacy

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.torbedor.eva.main.impl.R
import com.torbedor.eva.main.impl.config.UserConfig
import com.torbedor.eva.mine.ui.widget.AgreeTextView
import com.torbedor.ui.dialog.ZYDialog

/** The answer of the privacy dialog that agrees. */
const val PRIVACY_AGREE = 11

/** The answer of the privacy dialog that refuses. */
const val PRIVACY_DISAGREE = 12

/** The privacy dialog is on screen; the caller clears it once the answer is handled. */
var isPrivacyDialogShowing = false

/**
 * The first start's privacy dialog. Agreeing records it (privacy agreed, network allowed) and
 * answers [PRIVACY_AGREE]; refusing records the refusal and answers [PRIVACY_DISAGREE].
 */
fun showPrivacyDialog(activity: Activity, onResult: (Int) -> Unit) {
    isPrivacyDialogShowing = true
    privacyDialog(activity, R.string.main_privacy_title, R.string.main_privacy_content, R.string.main_privacy_disagree, {
        agree()
        onResult(PRIVACY_AGREE)
    }) {
        UserConfig.isPrivacyDisagreed = true
        onResult(PRIVACY_DISAGREE)
    }
}

@JvmName("showPrivacyDialogFrom")
fun Activity.showPrivacyDialog(onResult: (Int) -> Unit) = showPrivacyDialog(this, onResult)

/** Asks again after a refusal: agreeing records it and runs [onAgree]; refusing again closes [activity]. */
fun showRetryPrivacyDialog(activity: Activity, onAgree: () -> Unit) {
    privacyDialog(activity, R.string.main_privacy_retry_title, R.string.main_privacy_retry_content, R.string.main_privacy_exit, {
        agree()
        onAgree()
    }) { activity.finish() }
}

private fun agree() {
    UserConfig.isPrivacyAgreed = true
    UserConfig.isNetworkAllowed = true
}

private fun privacyDialog(activity: Activity, title: Int, content: Int, disagree: Int, onAgree: () -> Unit, onDisagree: () -> Unit) {
    val root = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy, null, false) as LinearLayout
    root.findViewById<TextView>(R.id.tv_privacy_title).setText(title)
    root.findViewById<TextView>(R.id.tv_privacy_content).setText(content)
    root.findViewById<TextView>(R.id.disagree).setText(disagree)
    // the links to the user agreement and the privacy policy, under the text
    root.addView(AgreeTextView(activity), 2)
    val dialog = ZYDialog.newDialog(activity)
        .setGravity(Gravity.CENTER)
        .setCancelable(false)
        .setCanceledOnTouchOutside(false)
        .setWindowWidth(activity.resources.displayMetrics.widthPixels * 4 / 5)
        .setRootView(root)
        .create()
    root.findViewById<View>(R.id.agree).setOnClickListener {
        dialog.dismiss()
        onAgree()
    }
    root.findViewById<View>(R.id.disagree).setOnClickListener {
        dialog.dismiss()
        onDisagree()
    }
    dialog.show()
}
