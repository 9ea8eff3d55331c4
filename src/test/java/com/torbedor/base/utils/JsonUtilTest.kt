/*
 * Tests JsonUtil's extensions. It parses a generic BaseResponse envelope into typed authors and
 * checks that malformed input gives null. It checks that @Expose flags act separately on writing
 * and reading. It also checks isJson, and flatJson both with valid input and with broken input.
 */
package com.torbedor.base.utils

import com.google.gson.annotations.Expose
import com.torbedor.base.bean.AuthorInfo
import com.torbedor.base.bean.BaseResponse
import com.torbedor.base.utils.JsonUtil.flatJson
import com.torbedor.base.utils.JsonUtil.isJson
import com.torbedor.base.utils.JsonUtil.toJson
import com.torbedor.base.utils.JsonUtil.toObjFromJsonString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonUtilTest {
    class Draft(
        val title: String = "",
        @Expose(serialize = false, deserialize = true) val token: String = "",
        @Expose(serialize = true, deserialize = false) val views: Int = 0,
    )

    @Test
    fun parsesGenericEnvelope() {
        /**
         * The declared type is what the parse targets, so body comes back as a list of AuthorInfo.
         */
        val response: BaseResponse<List<AuthorInfo>> =
            """{"code":0,"msg":"ok","body":[{"author_code":"a1","follower_num":7}]}""".toObjFromJsonString()
        assertTrue(response.isSuccess())
        val author = response.unNullBodyOrThrow().single()
        assertEquals("a1", author.author_code)
        assertEquals(7, author.follower_num)
    }

    @Test
    fun malformedJsonGivesNullOutsideDebug() {
        // Parse errors come back as null here instead of being thrown.
        val response: BaseResponse<String>? = "{not json".toObjFromJsonString()
        assertNull(response)
    }

    @Test
    fun exposeFlagsSkipFieldsPerDirection() {
        val json = Draft("t", "secret", 3).toJson()
        assertFalse(json.contains("secret"))
        assertTrue(json.contains("\"views\":3"))
        // views 9 in the input is skipped, leaving the default 0, while token "k" is read.
        val back: Draft = """{"title":"t","token":"k","views":9}""".toObjFromJsonString()
        assertEquals("k", back.token)
        assertEquals(0, back.views)
    }

    @Test
    fun recognisesAndFlattensJson() {
        assertTrue("{\"a\": [1, 2]}".isJson())
        assertFalse("{\"a\": ".isJson())
        // Whitespace between tokens is removed; input that is not valid JSON comes back unchanged.
        assertEquals("{\"a\":[1,2]}", "{ \"a\" : [ 1, 2 ] }".flatJson())
        assertEquals("{broken", "{broken".flatJson())
    }
}
