/*
 * Exercises the HTTP layer against a fresh TestServer for each test: GET requests with their
 * common parameters, parsing of the response envelope with GenericResult, error raising and
 * signing. Requests run inside runBlocking.
 */
package com.torbedor.app.net.api

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.torbedor.app.net.TestServer
import com.torbedor.stub.server.BAD_PARAM
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    @get:Rule
    val server = TestServer()

    /**
     * This is a getter, so the host path is read each time a test uses it, after TestServer has
     * started.
     */
    private val powerUp get() = http().getHostPath() + "/video/client/init_config/power_up"

    /** The envelope's body of a GET of [url] with [params]. */
    private suspend fun body(url: String, params: Map<String, String?>): JSONObject? {
        val response = httpFetcher().fetch {
            setUrl(url)
            setParams(params)
        }
        // getOrThrow yields the envelope's body as a JSONObject, or null when the envelope carries
        // none, and throws when the envelope is a refusal.
        return GenericResult(response.body.string!!, JSONObject::class.java).getOrThrow()
    }

    @Test
    fun fetchSendsItsAndTheCommonParametersAndTheEnvelopeIsParsed() = runBlocking {
        val text = httpFetcher().fetch {
            url = powerUp
            params = mutableMapOf("scene_code" to "pop_yunying")
        }.body.string!!
        val result = GenericResult(text, JSONObject::class.java)
        assertTrue(result.getOrThrow().getJSONObject("third_welfare").getBoolean("is_third_welfare"))
        assertEquals(text, result.origin)
        // a String target keeps the body's JSON text
        assertEquals(result.getOrThrow(), JSON.parseObject(GenericResult(text, String::class.java).body))

        // the common p3 (the app's version code) goes along, unless the caller sets its own
        val update = http().getHostPath() + "/usercenter/upgrade/popup_info"
        // Without a caller's p3, the body's version_code is above the common p3. With p3 set to
        // 1000 the body is null, which shows the caller's value replaced the common one.
        assertTrue(body(update, emptyMap())!!.getIntValue("version_code") > http().getUrlParam("p3")!!.toInt())
        assertNull(body(update, mapOf("p3" to "1000")))
        // a null value is left out: the delivery is then looked up by p2
        val delivery = http().getHostPath() + "/video/client/power_up/investment_info"
        assertEquals("1004", body(delivery, mapOf("short_play_id" to null, "p2" to "ads_video"))!!.getJSONObject("shortPlay").getString("id"))
    }

    @Test
    fun errorsAreRaisedAnErrorStatusBoundToItsResponse() = runBlocking {
        // a missing parameter is refused in the envelope
        val refused = runCatching { body(powerUp, emptyMap()) }.exceptionOrNull()
        assertEquals(BAD_PARAM, (refused as HttpException).code)

        val url = http().getHostPath() + "/video/client/no_such_path"
        // fetch does not throw on a 404: it returns the response with its code, whereas
        // httpGeneric raises HttpResponseException.
        val response = httpFetcher().fetch { setUrl(url); setMethod(Method.GET) }
        assertEquals(404, response.code)
        try {
            httpGeneric<String>(url) {}
            fail("404 not raised")
        } catch (e: HttpResponseException) {
            assertEquals(404, e.code)
            // The exception carries its response, so its body text matches the one fetch returned.
            assertEquals(response.body.string, e.response?.body?.string)
        }
        // bindResponse returns the error bound to that very response object, as assertSame checks.
        val error = bindResponse(HttpResponseException(response.code, "http code == ${response.code}"), response)
        assertSame(response, error.response)
    }

    @Test
    fun signGoesThroughTheNativeSignerAndHasNoKeyToSignWith() {
        val result = http().sign(HttpSignOptions("RSA-SHA256", "&a=1&/api/x&123", "123"))
        // For this input the test expects sign, ver and sec all to come back empty.
        assertEquals(listOf("", "", ""), listOf(result.sign, result.ver, result.sec))
    }
}
