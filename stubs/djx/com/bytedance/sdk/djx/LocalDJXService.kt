// Part of the Pangle short-drama SDK stand-in (not a class of the real SDK): answers
// customizationCapability on this device. "did" is an id made once and kept in a
// SharedPreferences file, "userMeta" is kept there too (empty, as nothing here fills it),
// "reportEvent" succeeds with an empty result; anything else is an error.
package com.bytedance.sdk.djx

import android.content.Context
import com.bytedance.sdk.djx.model.DJXError
import org.json.JSONObject
import java.util.UUID

internal class LocalDJXService(context: Context) : IDJXService {
    private val prefs = context.getSharedPreferences("djx_stand_in", Context.MODE_PRIVATE)

    override fun customizationCapability(params: Map<String, String>, callback: IDJXService.IDJXCallback<JSONObject>) {
        when (val name = params["interface"]) {
            "did" -> callback.onSuccess(JSONObject().put("did", did()), null)
            "userMeta" -> callback.onSuccess(JSONObject().put("userMeta", prefs.getString("userMeta", "")), null)
            "reportEvent" -> callback.onSuccess(JSONObject(), null)
            else -> callback.onError(DJXError(-1, "unsupported interface: $name"))
        }
    }

    private fun did(): String = prefs.getString("did", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("did", it).apply() }
}
