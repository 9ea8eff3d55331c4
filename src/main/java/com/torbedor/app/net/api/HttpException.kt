package com.torbedor.app.net.api

/** A failed request: [code] is the HTTP status, the envelope's code, or -1/-2 for a parse error. */
open class HttpException(val code: Int, msg: String) : Exception(msg) {
    /** The response the failure came with, see [bindResponse]. */
    var response: HttpResponse? = null
}

/** An HTTP error status (400 and above). */
class HttpResponseException(code: Int, msg: String) : HttpException(code, msg)

/** A body that could not be read as the expected type. */
class HttpParseException(code: Int, msg: String) : HttpException(code, msg)

/** Ties the exception to the response it came from, and returns it for `throw`. */
fun <E : Throwable> E.bindResponse(response: HttpResponse): E {
    (this as? HttpException)?.response = response
    return this
}

@JvmName("bindResponseTo")
fun <E : Throwable> bindResponse(e: E, response: HttpResponse): E = e.bindResponse(response)
