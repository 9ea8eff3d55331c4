/*
 * Shows one reusable tip view over an activity's content for a few seconds. The view is inflated
 * once from the application context and kept in the object; each call only replaces its text.
 * After 300 ms the view is detached from any earlier parent, added to the given activity with
 * fixed margins, made visible and shaken. After 5000 ms it is hidden and detached again.
 */
package com.torbedor.base.permission

import android.animation.ObjectAnimator
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.Util
import com.torbedor.utils.ViewUtil

object PermissionHead {

    private var mPrivacyTip: View? = null

    private fun privacyAnim(tipView: View?) {
        tipView ?: return

        // Keyframes run 0, -10dp, 0, +10dp, 0 along translationX, so the view swings left, then
        // right, and ends where it started.
        val shake = ObjectAnimator.ofFloat(
            tipView,
            "translationX",
            0f,
            -Util.dipToPixel2(10).toFloat(),
            0f,
            Util.dipToPixel2(10).toFloat(),
            0f
        )
        shake.setDuration(300)
        // A repeat count of 2 plays the 300 ms shake three times, about 900 ms in all.
        shake.setRepeatCount(2)
        shake.setInterpolator(LinearInterpolator())
        shake.start()
    }

    fun removeView() {
        // A view that already has a parent cannot be added to another one, so the tip must be
        // detached before the next addContentView.
        val privacyTip = mPrivacyTip ?: return
        val parent = privacyTip.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(mPrivacyTip)
        }
    }

    fun showReadPhoneStateTip(activity: Activity, tip: String) {
        if (mPrivacyTip == null) {
            // Inflated with a null root, so the view carries no layout params of its own; they are
            // set when it is added.
            mPrivacyTip = View.inflate(
                activity.applicationContext,
                com.torbedor.eva.base.R.layout.layout_privacy_phone_tip,
                null
            )
        }

        mPrivacyTip?.findViewById<TextView?>(com.torbedor.eva.base.R.id.permission_tip)?.text = tip

        HandlerUtil.getCurrHandler().postDelayed({
            // The same view may still sit in an earlier activity's content from a previous call,
            // so it is detached first.
            removeView()
            mPrivacyTip?.let { nonNullView ->
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                params.topMargin = Util.dipToPixel2(75)
                params.leftMargin = Util.dipToPixel2(35)
                params.rightMargin = Util.dipToPixel2(35)
                params.gravity = android.view.Gravity.CENTER_HORIZONTAL

                activity.addContentView(nonNullView, params)
                ViewUtil.showView(nonNullView)
                privacyAnim(nonNullView)
            }
        }, 300)

        // Hides the tip and detaches it, so the kept view holds no page's window once it is gone.
        HandlerUtil.getCurrHandler().postDelayed({
            ViewUtil.goneView(mPrivacyTip)
            removeView()
        }, 5000)
    }
}
