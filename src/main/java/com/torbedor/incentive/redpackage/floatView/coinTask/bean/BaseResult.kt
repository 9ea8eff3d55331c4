package com.torbedor.incentive.redpackage.floatView.coinTask.bean

/**
 * The welfare server's `{code, msg, body}` envelope with [code] read as text (a JSON number
 * becomes its digits): "0" is success, other codes name the failure.
 */
class BaseResult<T>(
    val code: String? = null,
    val body: T? = null
) {
    fun isSuccess(): Boolean = code == "0"
}
