// Stand-in for the Pangle short-drama SDK's service interface (com.bytedance.sdk.djx.IDJXService):
// the one call the app makes, customizationCapability, and its callback.
package com.bytedance.sdk.djx

import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import org.json.JSONObject

interface IDJXService {
    fun customizationCapability(params: Map<String, String>, callback: IDJXCallback<JSONObject>)

    interface IDJXCallback<T> {
        fun onSuccess(result: T?, others: DJXOthers?)
        fun onError(error: DJXError)
    }
}
