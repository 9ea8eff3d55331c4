package com.torbedor.eva.web.ui

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.torbedor.app.shortvideo.R
import com.torbedor.base.EvaActivity
import com.torbedor.eva.web.api.webProvider

/**
 * A page showing the H5 page of its `url` extra in a WebView, under a title bar with its `title`
 * extra while `showHeader` is true (the default); a `postData` extra is posted to the url instead.
 * Links the app handles itself (not http or https) go to IWebProvider.processUrl.
 */
open class H5Activity : EvaActivity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_h5)
        webView = findViewById(R.id.h5_web)
        findViewById<View>(R.id.h5_title_bar).visibility =
            if (intent.getBooleanExtra("showHeader", true)) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.h5_title).text = intent.getStringExtra("title")
        findViewById<View>(R.id.h5_back).setOnClickListener { finish() }
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("http")) return false
                webProvider().processUrl(url)
                return true
            }
        }
        val url = intent.getStringExtra("url") ?: return
        val postData = intent.getStringExtra("postData")
        if (postData == null) webView.loadUrl(url) else webView.postUrl(url, postData.toByteArray())
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
