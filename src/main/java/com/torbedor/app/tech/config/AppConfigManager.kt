package com.torbedor.app.tech.config

import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpGeneric
import com.torbedor.mmkvstore.KVStorage
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Remote configuration: key to text values from the server, kept until the next sync.
 */
object AppConfigManager : KVStorage() {
    private const val STORE = "app_remote_config"

    /**
     * Fetches the configuration (blocking: call it off the main thread) and replaces the kept one.
     * A failed request keeps the old values and tells [listener] onFail.
     */
    fun sync(listener: OnRequestResultListener) {
        val config = runCatching {
            val text = runBlocking { httpGeneric<String>(http().getHostPath() + "/video/client/app/config") {} }
            JSONObject(GenericResult(text, String::class.java).getOrThrow())
        }.getOrNull() ?: return listener.onFail()
        val editor = obtainEditor(STORE).clear()
        config.keys().forEach { key -> editor.putString(key, config.optString(key)) }
        doCommit(editor, true)
        listener.onSuccess()
    }

    fun getConfigString(key: String, def: String): String = obtainSP(STORE).getString(key, def) ?: def
}
