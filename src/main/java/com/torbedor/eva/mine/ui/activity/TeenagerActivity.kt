/*
 * Asks IMainProvider once, at creation, whether teenager mode is on. It shows the state, and a
 * button labelled for the opposite action that calls enter or exit on the provider.
 */
package com.torbedor.eva.mine.ui.activity

import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.mine.base.MineBaseActivity
import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.mine.ui.widget.CommonTitleBar
import com.torbedor.eva.mine.util.dipToPixel

/** The teenager-mode page: whether the mode is on, and a button that turns it on or off (the main page starts anew). */
class TeenagerActivity : MineBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val main = IMainProvider.insOrNull()
        // insOrNull can give null; on is then false, and the button's main?. call does nothing.
        val on = main?.isInTeenagerMode() == true
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER_HORIZONTAL
        val titleBar = CommonTitleBar(this)
        titleBar.setTitle(getString(R.string.teenager_mode))
        titleBar.setBackClick { finish() }
        layout.addView(titleBar)
        val state = TextView(this)
        // The state text and the button label are both chosen from on as it was read at creation.
        state.text = if (on) "青少年模式已开启" else "青少年模式未开启"
        state.textSize = 16f
        state.setTextColor(resources.getColor(R.color.black_222222))
        state.setPadding(0, dipToPixel(48f), 0, dipToPixel(24f))
        layout.addView(state)
        val button = Button(this)
        button.text = if (on) "关闭青少年模式" else "开启青少年模式"
        // The branch uses the on captured in onCreate, not a fresh read of the mode.
        button.setOnClickListener { if (on) main?.exitTeenagerMode() else main?.enterTeenagerMode() }
        layout.addView(button)
        setContentView(layout)
    }
}
