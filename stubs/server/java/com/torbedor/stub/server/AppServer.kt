// The stand-in for the app's server, which can't be had here: only the endpoints the app calls,
// answered from its data file and the state of the visitors it registered.
package com.torbedor.stub.server

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * The stand-in for the app's server on a free localhost port: [start] it, point the app's host
 * setting (the `app.host` system property) at [baseUrl], [close] it when done. Answers come in the
 * app's `{code, msg, body}` envelope (code 0 = success); a missing or wrong parameter gets code
 * [BAD_PARAM], an unknown session [NO_VISITOR] where one is needed, an unknown path HTTP 404.
 * Requests are handled one at a time, so the visitors' state needs no locking.
 */
class AppServer(data: ServerData = ServerData.load()) : Closeable {
    private val http = HttpServer.create(InetSocketAddress(HOST, 0), 0)
    private val visitors = Visitors()
    private val routes: Map<String, Route> =
        (userRoutes(data, visitors) + feedRoutes(data, visitors) + theaterRoutes(data, visitors) +
            welfareRoutes(data) + cashTaskRoutes(data) + incentiveRoutes(data) + deliveryRoutes(data) + updateRoutes(data) { baseUrl } + mineRoutes(visitors) +
            playerRoutes(data, visitors) + mainRoutes(data))
            .associateBy { it.path }

    val baseUrl: String get() = "http://$HOST:${http.address.port}"

    fun start(): AppServer {
        http.createContext("/", ::serve)
        http.start()
        return this
    }

    override fun close() = http.stop(0)

    private fun serve(exchange: HttpExchange) {
        try {
            val route = routes[exchange.requestURI.path]
            when {
                route == null -> send(exchange, 404, "no such path: ${exchange.requestURI.path}")
                route.method != exchange.requestMethod -> send(exchange, 405, "${route.path} takes ${route.method}")
                else -> answer(exchange, route)
            }
        } catch (e: RuntimeException) {
            send(exchange, 500, e.toString())
        } finally {
            exchange.close()
        }
    }

    private fun answer(exchange: HttpExchange, route: Route) {
        val form = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        val params = decode(exchange.requestURI.rawQuery) + decode(form)
        val session = params["zysid"].orEmpty()
        val body = try {
            route.handle(Call(params, session, visitors.bySession(session)))
        } catch (e: Refused) {
            return send(exchange, 200, gson.toJson(mapOf("code" to e.code, "msg" to e.message)))
        }
        if (body is ByteArray) return send(exchange, 200, body, "application/octet-stream")
        send(exchange, 200, gson.toJson(mapOf("code" to 0, "msg" to "ok", "body" to body)))
    }

    private fun send(exchange: HttpExchange, status: Int, text: String) =
        send(exchange, status, text.toByteArray(), if (status == 200) "application/json" else "text/plain")

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** `a=1&b=2` (URL-encoded) as a map; null or blank gives an empty one. */
    private fun decode(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private companion object {
        const val HOST = "127.0.0.1"
        val gson = GsonBuilder().disableHtmlEscaping().create()
    }
}

/** Envelope code of a missing or malformed parameter or an unknown id. */
const val BAD_PARAM = 10001

/** Envelope code of a call that needs a registered visitor but came without a known session. */
const val NO_VISITOR = 10002

/** One endpoint: [handle] gives the envelope's body (a ByteArray is sent as it is), or throws [Refused]. */
class Route(val method: String, val path: String, val handle: (Call) -> Any?)

/** An answer with envelope code [code] (not 0). */
class Refused(val code: Int, message: String) : Exception(message)

/** One request: its query and form parameters, its session (`zysid`) and that session's visitor. */
class Call(val params: Map<String, String>, val session: String, private val caller: Visitor?) {
    /** The non-empty value of [name], else refused. */
    fun text(name: String): String = params[name]?.takeIf { it.isNotEmpty() } ?: throw Refused(BAD_PARAM, "missing $name")

    /** The number [name], at least [min], else refused. */
    fun int(name: String, min: Int = 0): Int =
        text(name).toIntOrNull()?.takeIf { it >= min } ?: throw Refused(BAD_PARAM, "bad $name")

    /** The caller's visitor, else refused. */
    fun visitor(): Visitor = caller ?: throw Refused(NO_VISITOR, "unknown session")

    fun visitorOrNull(): Visitor? = caller
}

/** [value] if not null, else refused as an unknown [what]. */
fun <T : Any> known(value: T?, what: String): T = value ?: throw Refused(BAD_PARAM, "unknown $what")
