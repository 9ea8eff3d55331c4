// Stand-in for the sign-in service (phone and WeChat login, with the WeChat SDK's app
// registration), which can't be had here. No sign-in is rebuilt: every sign-in reports that it is
// unavailable, so the account stays a visitor; a WeChat registration is only recorded.
package com.torbedor.tripartite.login

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

object SignInService {
    /** Whether the app registered itself with WeChat. */
    @Volatile
    var isWeChatRegistered = false
        private set

    /** The WeChat SDK's app registration. */
    fun registerWeChat(context: Context) {
        isWeChatRegistered = true
    }

    /**
     * Signs a user in; [onResult] gets, on the main thread, the user (avatar, name, nick, status,
     * session_id, zyeid, user_id), or null when nobody signed in. Here always null: unavailable.
     */
    fun signIn(context: Context, onResult: (user: JSONObject?) -> Unit) {
        Handler(Looper.getMainLooper()).post { onResult(null) }
    }
}
