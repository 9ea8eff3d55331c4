package com.torbedor.web.business.pay

import android.app.Activity
import android.content.Intent
import com.torbedor.eva.web.ui.H5Activity

/**
 * The pay H5 page. No billing service stands behind it, so nothing is ever paid: closing it
 * reports the pending ZYPayUtil purchase as unpaid.
 */
class H5PayActivity : H5Activity() {
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) ZYPayUtil.onPayPageClosed()
    }

    companion object {
        /** Opens the pay page at [url] under [title]; [extra] is not used. */
        fun startToPayH5(activity: Activity, title: String, url: String, extra: Any?) {
            activity.startActivity(
                Intent(activity, H5PayActivity::class.java)
                    .putExtra("url", url)
                    .putExtra("title", title)
                    .putExtra("showHeader", true)
            )
        }
    }
}
