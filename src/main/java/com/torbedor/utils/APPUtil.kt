/*
 * Build constants fixed at compile time: debug flag, application id, version code.
 */
package com.torbedor.utils

object APPUtil {
    const val IS_DEBUG = false
    const val APPLICATION_ID = "com.torbedor.app.shortvideo"
    const val VERSION_CODE = 1
}
