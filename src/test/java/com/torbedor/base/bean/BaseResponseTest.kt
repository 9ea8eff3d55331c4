/*
 * Checks that a new BaseResponse counts as failed and that code 0 counts as success.
 * unNullBodyOrThrow must throw with "code:0" in its message when the body is null, and code 500
 * must fail even with a body.
 */
package com.torbedor.base.bean

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BaseResponseTest {
    @Test
    fun onlyCodeZeroSucceedsAndEmptyBodyThrows() {
        val response = BaseResponse<String>()
        assertTrue(response.isFailed())
        response.code = 0
        assertTrue(response.isSuccess())
        // A new response has no body, so even with a success code this throws.
        val error = runCatching { response.unNullBodyOrThrow() }.exceptionOrNull()
        assertTrue(error!!.message!!.contains("code:0"))
        response.code = 500
        response.body = "x"
        assertFalse(response.isSuccess())
    }
}
