package com.torbedor.web.business.pay

import android.app.Activity
import android.net.Uri
import com.torbedor.tripartite.pay.listener.ZYPayListener

/** Purchases through the pay H5 page. */
object ZYPayUtil {
    /** Error code given to the listener when the pay page closes without a payment. */
    const val CODE_UNPAID = "unpaid"

    private var listener: ZYPayListener? = null

    /**
     * Opens the pay page at [url] with [params] in its query; [listener] hears how it ends. The
     * billing stand-in pays nothing, so it ends with [CODE_UNPAID] when the page closes.
     */
    fun pay(activity: Activity, url: String, params: LinkedHashMap<String, String>, listener: ZYPayListener) {
        this.listener = listener
        val uri = Uri.parse(url).buildUpon()
        params.forEach { (k, v) -> uri.appendQueryParameter(k, v) }
        H5PayActivity.startToPayH5(activity, "", uri.build().toString(), null)
    }

    internal fun onPayPageClosed() {
        listener?.onError(null, CODE_UNPAID, "not paid")
        listener = null
    }
}
