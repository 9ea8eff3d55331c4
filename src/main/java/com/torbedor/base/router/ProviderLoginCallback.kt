package com.torbedor.base.router

import org.json.JSONObject

/** The answer of the login page: the user's data, or null when the user did not log in. */
interface ProviderLoginCallback {
    fun onLoginResult(result: JSONObject?)
}
