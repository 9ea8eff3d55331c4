/*
 * Builds the about page in code: a title bar whose back action finishes the page, and a centred
 * text with the app's name over its installed version. The version is read from the package
 * manager for the app's own package.
 */
package com.torbedor.eva.mine.ui.activity

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.torbedor.eva.mine.base.MineBaseActivity
import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.mine.ui.widget.CommonTitleBar
import com.torbedor.eva.mine.util.dipToPixel

/** About: the app's name and version. */
class AboutActivity : MineBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER_HORIZONTAL
        val titleBar = CommonTitleBar(this)
        titleBar.setTitle(getString(R.string.about_fengyi_text))
        titleBar.setBackClick { finish() }
        layout.addView(titleBar)
        // Reads versionName from the app's own package info on each creation.
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        val text = TextView(this)
        // With versionName 2.3.1, the text is the app name, a line break, then v2.3.1.
        text.text = getString(R.string.app_name) + "\nv" + version
        text.gravity = Gravity.CENTER
        text.textSize = 16f
        text.setTextColor(resources.getColor(R.color.black_222222))
        text.setPadding(0, dipToPixel(48f), 0, 0)
        layout.addView(text)
        setContentView(layout)
    }
}
