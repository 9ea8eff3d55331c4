package com.torbedor.app.net

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An HTTP server on a free localhost port for tests, answering each path as [answer] says; the
 * app's host setting points at it until [close].
 */
class LocalServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()

    /** The raw query of each request, in arrival order. */
    val queries = CopyOnWriteArrayList<String?>()

    init {
        server.createContext("/") { exchange ->
            queries += exchange.requestURI.rawQuery
            val (status, text) = answers[exchange.requestURI.path] ?: (404 to "")
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty(HOST_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    /** From now on [path] is answered with [status] and [text]; other paths get 404. */
    fun answer(path: String, status: Int = 200, text: String) {
        answers[path] = status to text
    }

    override fun close() {
        server.stop(0)
        System.clearProperty(HOST_PROPERTY)
    }
}
