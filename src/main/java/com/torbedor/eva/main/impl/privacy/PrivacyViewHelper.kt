package com.torbedor.eva.main.impl.privacy

import android.view.View
import com.torbedor.eva.main.impl.config.UserConfig

/**
 * The privacy bar of the welfare page ([bar]): shown on that page ([welfarePage] names its
 * fragment) until privacy is agreed.
 */
class PrivacyViewHelper(private val bar: View, private val welfarePage: String) {
    fun onFragmentResume(name: String) {
        updatePrivacyView(name == welfarePage)
    }

    fun updatePrivacyView(show: Boolean) {
        bar.visibility = if (show && !UserConfig.isPrivacyAgreed) View.VISIBLE else View.GONE
    }
}
