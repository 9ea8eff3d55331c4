package com.torbedor.eva.web.bean

import java.net.URLDecoder

/** URL query parsing. */
object UrlQuery {
    /** `a=1&b=x%20y` as a map of decoded names to values; null or blank gives an empty map. */
    @JvmStatic
    fun parse(query: String?): Map<String, String> =
        query.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}
