package com.torbedor.app.net.api

import java.io.ByteArrayInputStream
import java.io.InputStream

/** An HTTP status with the whole body read (also for an error status). */
class HttpResponse(val code: Int, val body: ResponseBody)

class ResponseBody(val byteArray: ByteArray?) {
    val string: String?
        get() = byteArray?.toString(Charsets.UTF_8)

    val stream: InputStream?
        get() = byteArray?.let { ByteArrayInputStream(it) }
}
