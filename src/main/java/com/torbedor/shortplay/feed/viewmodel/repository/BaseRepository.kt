package com.torbedor.shortplay.feed.viewmodel.repository

import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.httpGeneric

/** The feed's requests to the app's server. */
open class BaseRepository {

    /**
     * Asks [url] with [params] (null values left out) and returns the envelope's body as [T], null
     * when it has none; throws on a failed request or an error code.
     */
    suspend inline fun <reified T> getData(url: String, params: HashMap<String, String?>, method: Method): T? {
        val text = httpGeneric<String>(url) {
            this.method = method
            if (method == Method.POST) postBody = params else this.params = params
        }
        return GenericResult(text, T::class.java).getOrThrow()
    }
}
