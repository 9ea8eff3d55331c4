package com.torbedor.web.business.business

import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.torbedor.eva.web.ui.H5Activity

/** The app's H5 page over the lower half of the screen, the rest dimmed (extras as AppH5Activity). */
class AppHalfH5Activity : H5Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, resources.displayMetrics.heightPixels / 2)
        window.setGravity(Gravity.BOTTOM)
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }
}
