package com.torbedor.eva.web.bridge.util

import com.torbedor.app.net.api.HttpSignOptions
import com.torbedor.app.net.api.http
import com.torbedor.app.net.convertMapToParams

/** Signature headers made here, for when the main module can't make them. */
object SignUtil {
    /**
     * Signs "body&query&path&timestamp" through the net layer's signer (empty values without a
     * key) and returns the X-SIG headers.
     */
    @JvmStatic
    fun getSignHeaders(path: String, postBody: String?, query: MutableMap<String, String>?): MutableMap<String, String> {
        val timestamp = "${System.currentTimeMillis()}"
        val text = (postBody ?: "") + "&" + (query.convertMapToParams(false) ?: "") + "&" + path + "&" + timestamp
        val result = http().sign(HttpSignOptions("RSA-SHA256", text, timestamp))
        return mutableMapOf(
            "X-SIG-Timestamp" to timestamp,
            "X-SIG-Alg" to "RSA-SHA256",
            "X-SIG-Sign" to result.sign,
            "X-SIG-Ver" to result.ver,
            "X-SIG-Sec" to result.sec
        )
    }
}
