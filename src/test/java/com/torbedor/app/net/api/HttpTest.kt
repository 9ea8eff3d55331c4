package com.torbedor.app.net.api

import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.torbedor.app.net.HOST_PROPERTY
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val envelope = """{"code":0,"msg":"ok","body":{"third_welfare":{"is_third_welfare":true}}}"""
    private val queries = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/video/client/init_config/power_up") { queries += it.requestURI.rawQuery; reply(it, 200, envelope) }
        server.createContext("/video/client/power_up/investment_info") { reply(it, 500, "down") }
        server.start()
        System.setProperty(HOST_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() {
        server.stop(0)
        System.clearProperty(HOST_PROPERTY)
    }

    @Test
    fun fetchSendsItsAndTheCommonParametersAndTheEnvelopeIsParsed() = runBlocking {
        val response = httpFetcher().fetch {
            url = http().getHostPath() + "/video/client/init_config/power_up"
            params = mutableMapOf("scene_code" to "pop_yunying", "short_play_id" to null)
        }
        val sent = queries.single().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        assertEquals(mapOf("scene_code" to "pop_yunying", "p2" to http().getUrlParam("p2"), "p3" to http().getUrlParam("p3")), sent)

        val result = GenericResult(response.body.string!!, JSONObject::class.java)
        assertTrue(result.getOrThrow().getJSONObject("third_welfare").getBoolean("is_third_welfare"))
        assertEquals(envelope, result.origin)
        // a String target keeps the body's JSON text
        assertEquals("""{"third_welfare":{"is_third_welfare":true}}""", GenericResult(envelope, String::class.java).body)
    }

    @Test
    fun anErrorStatusIsRaisedBoundToItsResponse() = runBlocking {
        val url = http().getHostPath() + "/video/client/power_up/investment_info"
        val response = httpFetcher().fetch { setUrl(url); setMethod(Method.GET) }
        assertEquals(500, response.code)
        try {
            httpGeneric<String>(url) {}
            fail("500 not raised")
        } catch (e: HttpResponseException) {
            assertEquals(500, e.code)
            assertEquals("down", e.response?.body?.string)
        }
        val error = bindResponse(HttpResponseException(response.code, "http code == ${response.code}"), response)
        assertSame(response, error.response)
    }

    @Test
    fun signGoesThroughTheNativeSignerAndHasNoKeyToSignWith() {
        val result = http().sign(HttpSignOptions("RSA-SHA256", "&a=1&/api/x&123", "123"))
        assertEquals(listOf("", "", ""), listOf(result.sign, result.ver, result.sec))
    }

    private fun reply(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
