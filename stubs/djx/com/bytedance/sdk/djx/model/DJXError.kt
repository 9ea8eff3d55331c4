// Stand-in for the Pangle short-drama SDK's error (com.bytedance.sdk.djx.model.DJXError): a code
// and a message; the app only logs it.
package com.bytedance.sdk.djx.model

class DJXError(val code: Int, val msg: String?) {
    override fun toString() = "DJXError(code=$code, msg=$msg)"
}
