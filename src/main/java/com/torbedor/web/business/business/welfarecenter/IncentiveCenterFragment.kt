package com.torbedor.web.business.business.welfarecenter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.torbedor.base.FragmentBase
import com.torbedor.router.annotation.Route
import com.torbedor.web.business.utils.ThirdWebUtil

/**
 * The welfare tab: the welfare H5 page at ThirdWebUtil's welfare URL. It loads at once and again
 * when the power-up configuration, which may name another welfare URL, has been requested.
 */
@Route(path = "/main/web/welfare/")
class IncentiveCenterFragment : FragmentBase() {
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(inflater.context).also {
            it.settings.javaScriptEnabled = true
            webView = it
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        load(null)
        if (!ThirdWebUtil.requestPowerUpEnd) {
            ThirdWebUtil.requestStatusListener = ThirdWebUtil.OnRequestStatusListener {
                view.post { load(null) }
            }
        }
    }

    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    /** Loads the welfare page with its red packet opened. */
    fun openRed() = load("redPacket=open")

    private fun load(param: String?) {
        val url = ThirdWebUtil.welfareURL
        webView?.loadUrl(
            when {
                param == null -> url
                url.endsWith("?") -> url + param
                else -> "$url&$param"
            }
        )
    }
}
