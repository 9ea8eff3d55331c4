/*
 * Wraps a response code, message and typed body; only code 0 counts as success.
 */
package com.torbedor.base.bean

class BaseResponse<BODY> {

        var code: Int? = null
        var msg: String? = null
        var body: BODY? = null

        fun isSuccess(): Boolean {
            // A null code counts as failure.
            return code == 0
        }

        fun isFailed(): Boolean {
            return !isSuccess()
        }

        /**
         * 拿到Body
         * Body为空的时候抛出异常,在内部
         */
        fun unNullBodyOrThrow(): BODY {
            // A null body throws even on success; the message carries code, msg and the appended
            // text.
            return body ?: throw generateThrowable("body 为 空")
        }

        fun generateThrowable(appendMsg: String? = null): Throwable {
            return Throwable(
                """
        code:$code  
        msg:$msg
        appendMsg:$appendMsg
    """.trimIndent()
            )
        }
    }
