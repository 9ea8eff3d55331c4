package com.torbedor.app.net.api

import com.alibaba.fastjson.JSONObject
import com.torbedor.app.net.LocalServer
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
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val envelope = """{"code":0,"msg":"ok","body":{"third_welfare":{"is_third_welfare":true}}}"""
    private lateinit var server: LocalServer

    @Before
    fun startServer() {
        server = LocalServer()
        server.answer("/video/client/init_config/power_up", text = envelope)
        server.answer("/video/client/power_up/investment_info", 500, "down")
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun fetchSendsItsAndTheCommonParametersAndTheEnvelopeIsParsed() = runBlocking {
        val response = httpFetcher().fetch {
            url = http().getHostPath() + "/video/client/init_config/power_up"
            params = mutableMapOf("scene_code" to "pop_yunying", "short_play_id" to null)
        }
        val sent = server.queries.single()!!.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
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
}
