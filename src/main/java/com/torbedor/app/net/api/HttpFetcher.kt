package com.torbedor.app.net.api

import com.google.gson.reflect.TypeToken
import com.torbedor.app.net.HttpClient
import com.torbedor.app.net.HttpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Runs requests on the IO dispatcher. An error status comes back as a response; I/O errors throw. */
class HttpFetcher internal constructor() {
    /** Last good body per URL, for [get]'s cached answer. */
    private val cache = ConcurrentHashMap<String, String>()

    suspend fun fetch(block: IHttpBuilder.() -> Unit): HttpResponse {
        val request = HttpRequest().apply(block)
        return withContext(Dispatchers.IO) { HttpClient.execute(request) }
    }

    suspend fun fetch(url: String, block: IHttpBuilder.() -> Unit): HttpResponse = fetch {
        setUrl(url)
        block()
    }

    /**
     * GETs [url] and hands the envelope's body as [clazz] to [callback]: first the last good
     * answer for this URL (isCache = true) if there is one, then the network's. Throws on an error
     * status, an error code or an empty body.
     */
    suspend fun <T> get(url: String, clazz: Class<T>, callback: (isCache: Boolean, response: T) -> Unit) {
        cache[url]?.let { text ->
            GenericResult(text, clazz).body?.let { callback(true, it) }
        }
        val response = fetch(url) {}
        if (response.code >= 400) {
            throw HttpResponseException(response.code, "http code == ${response.code}").bindResponse(response)
        }
        val text = response.body.string
            ?: throw HttpParseException(-1, "empty response").bindResponse(response)
        val value = GenericResult(text, clazz).getOrThrow()
            ?: throw HttpParseException(-1, "empty body").bindResponse(response)
        cache[url] = text
        callback(false, value)
    }
}

private val fetcher = HttpFetcher()

fun httpFetcher(): HttpFetcher = fetcher

/**
 * Downloads [url] into [file], reporting (bytes read, content length or -1) as it goes. With
 * [override] false an existing non-empty file is kept as it is.
 */
suspend fun HttpFetcher.download(
    url: String,
    file: File,
    override: Boolean,
    progress: (bytesRead: Long, contentLength: Long) -> Unit
): File {
    if (!override && file.length() > 0) return file
    return withContext(Dispatchers.IO) { HttpClient.download(url, file, progress) }
}

/** GETs (or as [block] sets) [url] and returns the body as [T]: the text itself for String. */
suspend inline fun <reified T> httpGeneric(url: String, noinline block: IHttpBuilder.() -> Unit): T {
    val response = httpFetcher().fetch(url, block)
    if (response.code >= 400) {
        throw HttpResponseException(response.code, "http code == ${response.code}").bindResponse(response)
    }
    val text = response.body.string
    val value: T? = if (T::class == String::class) text as T? else http().parseObject(text, object : TypeToken<T>() {}.type)
    return value ?: throw HttpParseException(-1, "empty body").bindResponse(response)
}
