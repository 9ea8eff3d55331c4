package com.torbedor.app.net.api

import com.torbedor.app.net.AppHttp
import java.lang.reflect.Type

interface IHttp {
    /** The app's hosts; API is the default one. */
    enum class Host { API, H5, PHP, WELFARE }

    /** Base URL of [host], without a trailing '/'. */
    fun getHostPath(host: Host = Host.API): String

    /** A common URL parameter the layer adds to the app's requests (usr, zysid, p2, p3). */
    fun getUrlParam(name: String): String?

    /** Re-reads the common URL parameters, after the session or account changed. */
    fun notifyUrlParams()

    /** JSON [text] as [type]; a String target (also a String field) keeps an object's raw JSON text. */
    fun <T> parseObject(text: String?, type: Type): T?

    /** Signs [opts] through the native signer; without a key the values are empty. */
    fun sign(opts: HttpSignOptions): HttpSignResult
}

fun http(): IHttp = AppHttp

fun httpOrNull(): IHttp? = AppHttp
