package com.torbedor.app.net

import java.net.URLEncoder

/** `k1=v1&k2=v2` in the map's order, URL-encoded when [encode]; null for a null map. */
fun Map<String, String>?.convertMapToParams(encode: Boolean): String? {
    if (this == null) return null
    return entries.joinToString("&") { (k, v) ->
        if (encode) URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") else "$k=$v"
    }
}
