/*
 * Tells a caller of AppConfigManager.sync whether the fetched configuration replaced the kept one.
 */
package com.torbedor.app.tech.config

interface OnRequestResultListener {
    fun onSuccess()

    fun onFail()
}
