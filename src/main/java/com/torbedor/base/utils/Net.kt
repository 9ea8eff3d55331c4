/*
 * Builds a request URL by plainly joining host and path.
 */
package com.torbedor.base.utils

object Net {

    fun connect(rawHost : String,  rawPath: String): String {
        return rawHost + rawPath
    }
}
