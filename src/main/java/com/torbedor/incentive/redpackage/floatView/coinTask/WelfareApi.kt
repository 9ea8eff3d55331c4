package com.torbedor.incentive.redpackage.floatView.coinTask

import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpFetcher
import com.torbedor.utils.LOG

/**
 * Calls [path] on the welfare host with [params] (a form when [post]) and returns the envelope's
 * body as [type]; null when the call fails, the server refuses it or there is no body.
 */
internal suspend fun <T> welfareCall(path: String, type: Class<T>, params: Map<String, String> = emptyMap(), post: Boolean = false): T? =
    runCatching {
        val response = httpFetcher().fetch {
            setUrl(http().getHostPath(IHttp.Host.WELFARE) + path)
            if (post) {
                setMethod(Method.POST)
                setPostBody(params.toMutableMap())
            } else {
                setParams(params.toMutableMap())
            }
        }
        if (response.code >= 400) null else GenericResult(response.body.string, type).getOrThrow()
    }.onFailure { LOG.E("welfareCall", "$path failed: ${it.message}") }.getOrNull()

/** A claimed reward: its [amount]. */
internal class DrawResult(val amount: Int = 0, val remainder: Int = 0)
