/*
 * Sends the app's HTTP requests over HttpURLConnection. A fetch block fills an HttpRequest;
 * execute builds the final URL from it, opens a connection with fixed timeouts, writes a form body
 * for POST and reads the whole response, whatever its status. For URLs on the app's own host,
 * urlOf adds the common session and channel parameters that the caller did not set. download
 * streams a GET into a ".part" file, reports progress after each chunk and renames the file into
 * place only at the end.
 */
package com.torbedor.app.net

import com.torbedor.app.net.api.HttpResponse
import com.torbedor.app.net.api.HttpResponseException
import com.torbedor.app.net.api.IHttpBuilder
import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.ResponseBody
import com.torbedor.app.net.api.bindResponse
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** What a fetch block fills in. Null parameter values are dropped. */
internal class HttpRequest : IHttpBuilder {
    private var requestUrl: String? = null
    /**
     * Holds the caller's map as given; null values are removed only when it is read.
     */
    private var requestParams: Map<String, String?>? = null
    private var requestMethod = Method.GET
    private var requestPostBody: Map<String, String?>? = null

    override fun getUrl(): String? = requestUrl
    override fun setUrl(url: String?) { requestUrl = url }
    /**
     * Each read builds a new ordered copy without null-valued entries, e.g. {a=1, b=null} gives
     * {a=1}.
     */
    override fun getParams(): Map<String, String>? = requestParams?.let(::nonNull)
    override fun setParams(params: Map<String, String>?) { requestParams = params }
    override fun getMethod(): Method = requestMethod
    /**
     * A null method falls back to GET.
     */
    override fun setMethod(method: Method?) { requestMethod = method ?: Method.GET }
    override fun getPostBody(): Map<String, String>? = requestPostBody?.let(::nonNull)
    override fun setPostBody(postBody: Map<String, String>?) { requestPostBody = postBody }

    private fun nonNull(map: Map<String, String?>): Map<String, String> =
        LinkedHashMap<String, String>().apply { map.forEach { (k, v) -> if (v != null) put(k, v) } }
}

/** HTTP over the JDK's HttpURLConnection. */
internal object HttpClient {
    /**
     * Connect and read timeouts of 15 s and 30 s; the read timeout counts while waiting on a
     * single read, not across the whole body.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000

    /** Sends [request]; any status comes back as a response with its whole body. */
    fun execute(request: HttpRequest): HttpResponse {
        val conn = open(urlOf(request))
        try {
            // The enum names "GET" and "POST" are the strings HttpURLConnection accepts.
            conn.requestMethod = request.getMethod().name
            if (request.getMethod() == Method.POST) {
                // A null post body sends an empty form; keys and values are URL-encoded.
                val form = request.getPostBody().convertMapToParams(true) ?: ""
                // doOutput has to be set before outputStream is opened, or the body cannot be
                // written.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                conn.outputStream.use { it.write(form.toByteArray()) }
            }
            // Reading responseCode inside readResponse is what sends the request.
            return readResponse(conn)
        } finally {
            // Disconnects even when writing or reading throws.
            conn.disconnect()
        }
    }

    /** GETs [url] into [file] through a ".part" file; an error status throws, bound to its response. */
    fun download(url: String, file: File, progress: (bytesRead: Long, contentLength: Long) -> Unit): File {
        val conn = open(url)
        try {
            // An error status is read in full and thrown with the response bound, so the caller
            // can read the error body from the exception's response.
            if (conn.responseCode >= 400) {
                val response = readResponse(conn)
                throw HttpResponseException(response.code, "http code == ${response.code}").bindResponse(response)
            }
            // A missing or non-numeric Content-Length is passed to progress as -1.
            val total = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            file.parentFile?.mkdirs()
            // Writing to a ".part" file keeps the target path from ever holding a partial file;
            // opening its output stream truncates any leftover from an earlier try.
            val part = File(file.path + ".part")
            var read = 0L
            conn.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        // Called on the downloading thread with the running total, e.g. (8192,
                        // total) and then (16384, total).
                        progress(read, total)
                    }
                }
            }
            // A failed rename throws and leaves the complete ".part" file in place.
            if (!part.renameTo(file)) throw IOException("cannot move $part to $file")
            return file
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The request's URL (a bare path goes to the default host) with its parameters, and, for the
     * app's own host, the common URL parameters the caller didn't set.
     */
    private fun urlOf(request: HttpRequest): String {
        // Host path with trailing slashes trimmed, so a relative path should start with '/'.
        val base = AppHttp.getHostPath()
        var url = request.getUrl() ?: throw IOException("request without url")
        // "/a/b" becomes base + "/a/b"; any URL with an http or https scheme is used unchanged.
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = base + url
        // A copy, so adding common parameters leaves the request's own map untouched.
        val params = LinkedHashMap(request.getParams().orEmpty())
        // Matches the base only as the whole URL or when followed by "/" or "?", so a host whose
        // name merely starts with the base's text gets no session parameters.
        if (url == base || url.startsWith("$base/") || url.startsWith("$base?")) {
            // Values the caller set take priority; common values that are empty are already
            // filtered out.
            AppHttp.commonParams().forEach { (k, v) -> if (k !in params) params[k] = v }
        }
        // An empty map joins to "", which leaves the URL as it is.
        val query = params.convertMapToParams(true)
        return when {
            query.isNullOrEmpty() -> url
            // E.g. "…/a?" gets "x=1" appended directly, "…/a?b=2" gets "&x=1", and "…/a" gets
            // "?x=1".
            url.endsWith("?") || url.endsWith("&") -> url + query
            url.contains("?") -> "$url&$query"
            else -> "$url?$query"
        }
    }

    /**
     * The cast throws ClassCastException for a URL whose connection is not an HttpURLConnection.
     */
    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
        }

    private fun readResponse(conn: HttpURLConnection): HttpResponse {
        val code = conn.responseCode
        // For a status of 400 or more, getInputStream throws, so errorStream is read instead; when
        // it is null, the body's bytes are null.
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        // The whole body is held in memory.
        return HttpResponse(code, ResponseBody(stream?.use { it.readBytes() }))
    }
}
